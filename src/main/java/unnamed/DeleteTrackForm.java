/*
 * Asks the user to confirm deleting one stored track, then removes its record store and the
 * numbered part stores that belong to it. Results are reported through the owning TrackListScreen,
 * which is refreshed before any alert or error is shown. No returns to the previous screen without
 * deleting anything.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DeleteTrackForm extends Form implements CommandListener {

	private Displayable previous;
	private TrackListScreen owner;
	private String trackName;
	private Command yesCommand;
	private Command noCommand;

	public DeleteTrackForm(TrackListScreen owner, Displayable previous,
			String trackName) {
		super("Delete Track");
		this.owner = owner;
		this.previous = previous;
		this.trackName = trackName;

		append(new StringItem(
				null,
				new StringBuffer().append("You are about to delete track ")
						.append(this.trackName).append(", are you sure ?")
						.toString()));

		addCommand(yesCommand = new Command("Yes", Command.OK, 0));
		addCommand(noCommand = new Command("No", Command.CANCEL, 0));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == yesCommand) {
			try {
				// delete
				RecordStore.deleteRecordStore(trackName);
				// delete extensions
				int ext = 1;
				try {
					// Deletes part_<name>.1, .2 and so on until a delete throws
					// RecordStoreException, as when the next number does not exist. For example,
					// with parts 1 and 2 the third attempt throws and the success alert follows.
					while (true) {
						RecordStore.deleteRecordStore("part_" + trackName + "."
								+ ext);
						ext++;
					}
				} catch (RecordStoreException ex) {
					// The list is refreshed before the alert so that it no longer shows the
					// deleted track.
					owner.refresh();
					GpsTrackLive.showAlert(
							new StringBuffer().append("Deleted \"")
									.append(trackName).append("\".")
									.toString(), 0, owner);
				}
			} catch (Exception ex) {
				// The list is refreshed here too, because some stores may already be gone when the
				// error happens.
				owner.refresh();
				GpsTrackLive.showInfo(
						new StringBuffer().append("Error:").append(ex)
								.toString(), owner);
			}
		} else if (command == noCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
