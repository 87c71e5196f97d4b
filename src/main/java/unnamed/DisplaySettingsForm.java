/*
 * Lets the user choose a unit system and which optional screens appear, editing the shared
 * Settings object from GpsTrackLive. The constructor preselects the choices from settings.units
 * and the bits of settings.displayFlags. OK writes the choices back, saves them, rebuilds the
 * screen list and returns to returnScreen. Cancel returns without touching the settings.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DisplaySettingsForm extends Form implements CommandListener {
  private Displayable returnScreen;
  private Command okCommand;
  private Command cancelCommand;

  private ChoiceGroup unitsGroup;
  private ChoiceGroup screensGroup;

  private static final String unitLabels[] = {"Metric", "U.S."};
  /**
   * Row i of unitLabels stores unitValues[i], so these two arrays must stay the same length and in
   * the same order.
   */
  private static final int unitValues[] = { 0, 1 };


  public DisplaySettingsForm(Displayable returnScreen) {
    super("Display");
    this.returnScreen = returnScreen;
    Settings settings = GpsTrackLive.getSettings();

    unitsGroup = new ChoiceGroup("Units", Choice.EXCLUSIVE, unitLabels, null);
    // The stored units value is turned into a row through InputValidator.nearestIndex over
    // unitValues, and is not used directly as an index.
    unitsGroup.setSelectedIndex(InputValidator.nearestIndex(unitValues, settings.units), true);

    screensGroup = new ChoiceGroup("Display optional Screens", Choice.MULTIPLE);
    screensGroup.append("Track Status", null);
    screensGroup.append("Debug", null);
    screensGroup.append("Satellites", null);
    screensGroup.append("Blank", null);

    //set cur selects; bits 2, 4, 8 and 0x10 mark the optional screens in list order

    if ((settings.displayFlags & 2) != 0) {
      screensGroup.setSelectedIndex(0, true);
    }
    if ((settings.displayFlags & 4) != 0) {
      screensGroup.setSelectedIndex(1, true);
    }
    if ((settings.displayFlags & 8) != 0) {
      screensGroup.setSelectedIndex(2, true);
    }
    if ((settings.displayFlags & 0x10) != 0) {
      screensGroup.setSelectedIndex(3, true);
    }
 
    append(unitsGroup);
    append(screensGroup);
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      Settings settings = GpsTrackLive.getSettings();
      if (screensGroup.isSelected(0)) {
          // Each bit is set or cleared on its own, so any other bits held in displayFlags, such as
          // 1, keep their value.
          settings.displayFlags |= 2;
      } else {
          settings.displayFlags &= ~2;
      }
      if (screensGroup.isSelected(1)) {
          settings.displayFlags |= 4;
      } else {
          settings.displayFlags &= ~4;
      }
      if (screensGroup.isSelected(2)) {
          settings.displayFlags |= 8;
      } else {
          settings.displayFlags &= ~8;
      }
      if (screensGroup.isSelected(3)) {
          settings.displayFlags |= 0x10;
      } else {
          settings.displayFlags &= ~0x10;
      }
      // For an exclusive group the selected row indexes straight into unitValues, so picking
      // "U.S." stores 1.
      settings.units = unitValues[unitsGroup.getSelectedIndex()];
      settings.save();
      // The screen list is rebuilt after the flags are saved, so the screens shown follow the new
      // choices.
      GpsTrackLive.buildScreenList();
      GpsTrackLive.setScreen(returnScreen);
    } else if (c == cancelCommand) {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
