/*
 * Lets the user pick an export format and then routes to the screen that chooses or uses a save
 * location. The picked row maps to a numeric format code, which is passed on to FileChooser or
 * FileExportForm. In mode 3, a saved storage path skips the chooser and goes straight to export
 * with a file store loaded by class name. Devices without file connection support get an info
 * message instead.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.LogFileStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FormatChoiceList extends List implements CommandListener {

	private Displayable previous;
	private String fileName;
	private int mode;
	private Command okCommand;
	private Command cancelCommand;

	private LogFileStore writer;

	public FormatChoiceList(Displayable previous, String fileName, int mode) {
		super("Format", List.IMPLICIT);

		this.previous = previous;
		this.fileName = fileName;
		this.mode = 3;

		append("IGC", null);
		append("Google Earth", null);
		append("GPX", null);
		addCommand(okCommand = new Command("OK", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.BACK, 0));

		setCommandListener(this);

	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand || command == List.SELECT_COMMAND) {
			// -1 marks that no valid row was picked; the code is used only for rows 0 to 2.
			int format = -1;

			switch (getSelectedIndex()) {
			case 0:
				// Format codes: IGC is 7, Google Earth is 2, GPX is 3.
				format = 7;
				break;
			case 1:
				format = 2;
				break;
			case 2:
				format = 3;
				break;
			}

			if (format >= 0) {
				switch (mode) {
				case 1:
					GpsTrackLive.setScreen(new FileChooser(previous,
							fileName, format));
					break;
					// open file chooser
				case 3:
					if (GpsTrackLive.supportsFileConnection()) {
						try {
							// get storage path
							Settings settings = GpsTrackLive.getSettings();
							// With no saved path, the user must choose a location first.
							if (settings.storagePath == null) {
								GpsTrackLive.setScreen(new FileChooser(previous, fileName,
										format));
							} else {
								// save file at specified path
								Class writerClass = Class
										.forName("com.alnoza.leoLive.FileStore");
								writer = (LogFileStore) writerClass
										.newInstance();
								
								GpsTrackLive
										.setScreen(new FileExportForm(previous,
												fileName, format,
												settings.storagePath,writer));
							}
						} catch (Exception ex) {
							GpsTrackLive.showError(ex, previous);
						}
					} else {
						GpsTrackLive
								.showInfo(
										"This device does not support local file access from Java.",
										previous);
					}

					break;
				}
			}
		} else if (command == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
