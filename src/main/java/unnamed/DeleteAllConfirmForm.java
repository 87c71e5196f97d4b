/*
 * Asks before wiping every track. On Yes it deletes the device's record stores except the
 * preferences, log and conf_ stores, empties the track list and shows a success alert over it. On
 * No it just returns to the list. The constructor points both commands at this form, so all
 * handling happens in commandAction.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public final class DeleteAllConfirmForm
  extends Form
  implements CommandListener
{
  private TrackListScreen trackList;
  private Command yesCommand;
  private Command noCommand;
  
  public DeleteAllConfirmForm(TrackListScreen trackList)
  {
    super("Delete All tracks");
    this.trackList = trackList;
    append(new StringItem(null, "You are about to delete all tracks, are you sure ?"));
    addCommand(yesCommand = new Command("Yes", Command.OK, 0));
    addCommand(noCommand = new Command("No", Command.CANCEL, 0));
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == yesCommand) {
      try
      {
        String[] storeNames = RecordStore.listRecordStores();
        for (int i = 0; i < storeNames.length; i++) {
          // Preferences, log and configuration stores are kept
          if ((storeNames[i].compareTo("preferences") != 0) && (storeNames[i].compareTo("MIDPLog") != 0) && (!storeNames[i].startsWith("conf_"))) {
            RecordStore.deleteRecordStore(storeNames[i]);
          }
        }
        ((List) trackList).deleteAll();
        GpsTrackLive.showAlert("Deleted ALL OK.", 0, trackList);
      }
      catch (Exception exception)
      {
        // Some stores may already be gone when a deletion fails, so the list is rebuilt before the
        // error is shown.
        trackList.refresh();
        GpsTrackLive.showError(exception, trackList);
      }
    } else if (command == noCommand) {
      GpsTrackLive.setScreen(trackList);
    }
  }
}
