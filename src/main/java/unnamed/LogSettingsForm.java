/*
 * Lets the user choose the log level and whether NMEA data is logged, using the shared Settings
 * object. The constructor preselects the stored level and the logNmea flag. OK saves both and
 * returns to returnScreen, and Cancel returns without saving.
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

public final class LogSettingsForm extends Form implements CommandListener {
  private Command okCommand;
  private Command cancelCommand;
  private Displayable returnScreen;
  private ChoiceGroup levelGroup;
  private ChoiceGroup nmeaGroup;
  private static final String yesNoLabels[] = {"Yes", "No"};
  private static final String levelLabels[] = {"DISABLE LOGGING", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"};

  // log level values, in the order of levelLabels
  private static final int levelValues[] = { 0, 2, 3, 4, 5, 6 };

  public LogSettingsForm(Displayable returnScreen) {
    super("Log");
    this.returnScreen = returnScreen;
    Settings settings = GpsTrackLive.getSettings();
    levelGroup = new ChoiceGroup("Log Level", Choice.POPUP, levelLabels, null);
    // levelValues has no entry for 1, so a stored level of 1 maps through
    // InputValidator.nearestIndex to some other row. Pressing OK then saves that row's value.
    levelGroup.setSelectedIndex(InputValidator.nearestIndex(levelValues, settings.getLogLevel()), true);
    nmeaGroup = new ChoiceGroup("Log NMEA", Choice.EXCLUSIVE, yesNoLabels, null);
    if (settings.logNmea) {
      nmeaGroup.setSelectedIndex(0, true);
    } else {
      nmeaGroup.setSelectedIndex(1, true);
    }
    append(levelGroup);
    append(nmeaGroup);
 
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      Settings settings = GpsTrackLive.getSettings();
      // The selected row indexes levelValues, so "DISABLE LOGGING" stores 0 and "TRACE" stores 6.
      settings.setLogLevel(levelValues[levelGroup.getSelectedIndex()]);
      // "Yes" is row 0, so only that row turns NMEA logging on.
      settings.logNmea = (nmeaGroup.getSelectedIndex() == 0);
      settings.save();
      GpsTrackLive.setScreen(returnScreen);
    } else if (c == cancelCommand) {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
