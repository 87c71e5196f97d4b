/*
 * Lets the user pick how to reach a GPS and records the choice in the shared settings. Each list
 * position leads to its own next screen: a Bluetooth picker, the serial port list, TrackStartForm
 * for internal or WinMobile GPS, or an info dialog for the simulated source. Cancel returns to the
 * calling screen.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStartForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GpsTypeList
  extends List
  implements CommandListener
{
  private Displayable returnScreen;
  private Command okCommand;
  private Command cancelCommand;
  
  public GpsTypeList(Displayable returnScreen)
  {
    // An IMPLICIT list fires SELECT_COMMAND when an item is chosen, and commandAction treats it
    // the same as OK.
    super("GPS Connection", List.IMPLICIT);
    this.returnScreen = returnScreen;
    append("Bluetooth", null);
    append("Serial Port", null);
    append("Internal GPS", null);
    append("WinMobile GPS", null);
    append("Simulated GPS", null);
  
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if ((command == okCommand) || (command == List.SELECT_COMMAND))
    {
      Settings settings = GpsTrackLive.getSettings();
      // The cases follow the append order in the constructor, so a new entry must go in the same
      // position in both places.
      switch (getSelectedIndex())
      {
      case 0: 
        // When the disableBt option is set, the picker is not opened and a notice is shown
        // instead.
        if (!settings.disableBt) {
          GpsTrackLive.setScreen(new BluetoothGpsPicker(returnScreen).getDisplay());
          break;
        }
        GpsTrackLive.showInfo("You have manually disabled Bluetooth access from the Options.", returnScreen);
        break;
      case 1: 
        GpsTrackLive.supportsCommPorts();
          if (GpsTrackLive.supportsMidp2()) {
            GpsTrackLive.setScreen(new SerialPortList(returnScreen));
        } else {
          GpsTrackLive.showInfo("Serial ports are only accessible on devices with MIDP 2.", returnScreen);
        }
        break;
      
      case 2: 
        if (GpsTrackLive.supportsLocation())
        {
          // Internal GPS is saved as source 4 and WinMobile as 6, the codes GpsConnectPrompt
          // recognises.
          settings.setGpsSource(4);
          settings.save();
          GpsTrackLive.setScreen(new TrackStartForm(returnScreen));
        }
        else
        {
          GpsTrackLive.showInfo("This device does not have an internal GPS.", returnScreen);
        }
        break;
      case 3: 
        settings.setGpsSource(6);
        settings.save();
        GpsTrackLive.setScreen(new TrackStartForm(returnScreen));
        break;
      case 4: 
        // The simulated choice saves source 3 and switches to the alternate server, then shows
        // where the test track can be viewed.
        settings.setGpsSource(3);
        settings.setAlternateServer(true);
        settings.save();
        GpsTrackLive.setScreen(new InfoDialog(returnScreen, new StringBuffer("Your track will be send to the TEST SERVER\n\nSee it at http://").append(settings.testWebsite).append("\n\nPress OK to continue").toString()));
      }
    }
    else if (command == cancelCommand)
    {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
