/*
 * Shows the tracks kept in the record stores and routes each of the screen's commands to the
 * screen that handles it. refresh rebuilds the list from the store names and filters them, and the
 * constructor calls it before it adds the commands. Back and Delete All are handled first and need
 * no selection. Every other command works on the selected store's name, and a Select reads that
 * store's info slots into an info dialog.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The tracks kept in the record stores: every store except the preferences, the log, the
 * "conf_" stores and the "part_" extensions of a track. Picking one shows its details.
 */
public final class TrackListScreen extends List implements CommandListener {
	/**
	 * The screen that Back returns to. It is kept so that every dialog opened from here can come
	 * back to this list, not to the menu.
	 */
	private Displayable previous;
	private Command exportCommand = new Command("Export", Command.SCREEN, 1);
	private Command emailCommand = new Command("Email", Command.SCREEN, 2);
	private Command submitCommand = new Command("Submit", Command.SCREEN, 3);
	private Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	private Command deleteAllCommand = new Command("Delete All", Command.SCREEN, 5);
	private Command backCommand = new Command("Back", Command.BACK, 0);

	public TrackListScreen(Displayable previous) {
		super("Tracks", List.IMPLICIT);
		this.previous = previous;
		refresh();
		addCommand(exportCommand);
		addCommand(emailCommand);
		addCommand(submitCommand);
		addCommand(deleteCommand);
		addCommand(deleteAllCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Empties the list before it refills it, so calling it again never shows a name twice.
	 * listRecordStores returns null when the MIDlet has no stores, and the null check in the loop
	 * then leaves the list empty.
	 */
	public final void refresh() {
		deleteAll();
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (!names[i].equals("preferences") && !names[i].equals("MIDPLog")
					&& !names[i].startsWith("conf_") && !names[i].startsWith("part_")) {
				append(names[i], null);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			GpsTrackLive.setScreen(previous);
			return;
		}
		if (c == deleteAllCommand) {
			GpsTrackLive.setScreen(new DeleteAllConfirmForm(this));
			return;
		}
		// The list is IMPLICIT and may be empty, in which case getSelectedIndex is -1. Back and
		// Delete All are checked before this line so that they still work with no tracks.
		if (getSelectedIndex() < 0) {
			GpsTrackLive.showInfo("There are no tracks.", this);
			return;
		}
		String name = getString(getSelectedIndex());
		if (c == List.SELECT_COMMAND) {
			// slots: 9 points, 4 duration, 1 bytes
			int[] info = TrackStore.getStoreInfo(name);
			// The store info is read once, and three of its slots are formatted: the point count
			// as it is, the duration and the byte size through InputValidator.
			GpsTrackLive.showInfo(name + "\nPoints: " + info[9] + "\nDuration: "
					+ InputValidator.formatDuration(info[4]) + "\nSize: " + InputValidator.formatSize(info[1]), this);
		} else if (c == exportCommand) {
			GpsTrackLive.setScreen(new FormatChoiceList(this, name, 3));
		} else if (c == emailCommand) {
			// getStoreInfo is read again here, because this branch needs slot 7 of the same array
			// that Select reads.
			GpsTrackLive.setScreen(new EmailAddressForm(this, name, TrackStore.getStoreInfo(name)[7]));
		} else if (c == submitCommand) {
			GpsTrackLive.setScreen(new SubmitMenu(this, name));
		} else if (c == deleteCommand) {
			GpsTrackLive.setScreen(new DeleteTrackForm(this, this, name));
		}
	}
}
