/*
 * Browses directories through a LogFileStore to choose where files are saved. Each level is a new
 * list holding [save], [up] and the subdirectories of its path. Picking a directory pushes a new
 * list for the longer path with this list as its parent, and [up] shows that parent again. [save]
 * stores the current path in Settings and then either confirms it or opens FileExportForm for the
 * pending export. Cancel at any depth jumps straight back to the screen where browsing started.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.LogFileStore;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowserList extends List implements CommandListener {
	private Displayable previous;
	private Displayable parent;
	private Command okCommand;
	private Command cancelCommand;
	private String currentPath;
	private String exportName;
	private int saveMode;
	private LogFileStore fileAccess;

	public FileBrowserList(Displayable previous, String exportName,
			int saveMode, String path,
			Displayable parent, LogFileStore writer) throws IOException {
		super(path, Choice.IMPLICIT);

		this.previous = previous;
		this.exportName = exportName;
		this.saveMode = saveMode;
		this.currentPath = path;
		this.parent = parent;
		this.fileAccess = writer;

		// An IOException from listing leaves the constructor, so the caller decides where to show
		// it.
		Enumeration filesIterator = fileAccess.listDirectory(path);

		// These two rows fix indices 0 and 1, which commandAction relies on; directories start at
		// index 2.
		append("[save]", null);
		append("[up]", null);

		String fileSeparator = System.getProperty("file.separator");
		if (fileSeparator == null) {
			fileSeparator = "/";
		}
		while (filesIterator.hasMoreElements()) {
			String fileName = (String) filesIterator.nextElement();
			// only directories are listed
			if (fileName.endsWith(fileSeparator)) {
				append(fileName, null);
			}
		}

		addCommand(okCommand = new Command("OK", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand || command == List.SELECT_COMMAND) {
			Settings settings;
			switch (getSelectedIndex()) {
			case 0: // "[save]"
				settings = GpsTrackLive.getSettings(); // get settings for
				// custom path
				settings.storagePath = currentPath;
				settings.save();

				if (exportName == "" && saveMode == 0) {
					GpsTrackLive.showAlert(
							"Program path was set successfully", 3,
							previous);
				} else {
					GpsTrackLive.setScreen(new FileExportForm(previous,
							exportName, saveMode, currentPath, fileAccess));
				}
				break;
			case 1: // "[up]" - back to the parent list
				GpsTrackLive.setScreen(parent);
				break;
			default: // select a path
				// Entry names keep their trailing separator, so for path root/ the row Tracks/
				// gives root/Tracks/, and deeper paths keep growing the same way.
				String path = currentPath
						+ getString(getSelectedIndex());
				try {
					GpsTrackLive.setScreen(new FileBrowserList(
							previous,
							exportName,saveMode,
							path,
							this,
							fileAccess));
				} catch (IOException e) {
					// On failure the user stays on this list with the error shown.
					GpsTrackLive.showError(e, this);
				}
			}
		} else if (command == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
