/*
 * Shows which GPS connection the saved settings point to and asks whether to connect. Yes goes on
 * to TrackStartForm, and No opens GpsTypeList so another connection can be chosen; both pass along
 * the same return screen.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStartForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class GpsConnectPrompt
  extends Form
  implements CommandListener
{
  private Displayable returnScreen;
  private Command yesCommand;
  private Command noCommand;
  private Settings gpsSettings;
  
  public GpsConnectPrompt(Displayable returnScreen)
  {
    super("Start");
    this.returnScreen = returnScreen;
    boolean unknownType = false;
    gpsSettings = GpsTrackLive.getSettings();
    append(new StringItem(null, "Connect to GPS?\n"));
    // Source codes 1, 4, 6 and 2 are shown as Bluetooth, internal, WinMobile and serial; the
    // serial case also shows the stored baud rate.
    if (gpsSettings.getGpsSource() == 1) {
      append(new StringItem("Bluetooth:", gpsSettings.getBtName()));
    } else if (gpsSettings.getGpsSource() == 4) {
      append(new StringItem(null, "Internal GPS"));
    } else if (gpsSettings.getGpsSource() == 6) {
      append(new StringItem(null, "WinMobile GPS"));
    } else if (gpsSettings.getGpsSource() == 2) {
      append(new StringItem("Serial Port:", new StringBuffer().append(gpsSettings.getComPort()).append("\n").toString()));
      append(new StringItem("Baud:", gpsSettings.getBaudRate()));
    } else {
      append(new StringItem(null, "Unknown"));
      unknownType = true;
    }
    // With an unrecognised source only No is offered, so the user must pick a connection type
    // first; yesCommand then stays null.
    if (!unknownType) {
      addCommand(yesCommand = new Command("Yes", Command.OK, 0));
    }
    addCommand(noCommand = new Command("No", Command.CANCEL, 0));
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == yesCommand) {
      GpsTrackLive.setScreen(new TrackStartForm(returnScreen));
    } else if (command == noCommand) {
      GpsTrackLive.setScreen(new GpsTypeList(returnScreen));
    }
  }
}
