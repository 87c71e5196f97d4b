package unnamed;

import com.alnoza.leoLive.FileStore;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.LogFileStore;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the file system roots; picking one opens the folder browser there, which saves fileName
 * in the given mode (mode 0 with an empty name only stores the chosen folder).
 */
public final class FileChooser extends List implements CommandListener {
	private Displayable previous;
	private String fileName;
	private int mode;
	private LogFileStore store;
	private Command cancelCommand;

	public FileChooser(Displayable previous, String fileName, int mode) {
		super("Select Root", List.IMPLICIT);
		this.previous = previous;
		this.fileName = fileName;
		this.mode = mode;
		// This FileStore goes to the folder browser, which goes on using it.
		store = new FileStore();
		Enumeration roots = store.listRoots();
		while (roots.hasMoreElements()) {
			append((String) roots.nextElement(), null);
		}
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// With no root listed the index is -1, and the select is ignored.
		if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
			try {
				GpsTrackLive.setScreen(new FileBrowserList(previous, fileName, mode,
						"file:///" + getString(getSelectedIndex()), this, store));
			} catch (Exception e) {
				GpsTrackLive.showError(e, this);
			}
		} else if (c == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
