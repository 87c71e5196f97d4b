/*
 * Offers serial ports 0 to 9. Choosing one saves its label as the COM port with GPS source 2 and
 * opens GpsConnectPrompt to confirm the connection, while Cancel returns to the caller.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SerialPortList
  extends List
  implements CommandListener
{
  private Displayable returnScreen;
  private Command okCommand;
  private Command cancelCommand;
  
  public SerialPortList(Displayable returnScreen)
  {
    super("Serial Port", List.IMPLICIT);
    this.returnScreen = returnScreen;
    System.getProperty("microedition.commports");
    for (int i = 0; i <= 9; i++)
    {
      append(Integer.toString(i), null);
    }
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if ((command == okCommand) || (command == List.SELECT_COMMAND))
    {
      Settings settings = GpsTrackLive.getSettings();
      // The stored port is the item text, so picking the fourth entry saves "3", which
      // GpsConnectPrompt later shows as the serial port.
      settings.setComPort(getString(getSelectedIndex()));
      settings.setGpsSource(2);
      settings.save();
      GpsTrackLive.setScreen(new GpsConnectPrompt(returnScreen));
    }
    else if (command == cancelCommand)
    {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
