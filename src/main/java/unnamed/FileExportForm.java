package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.LogFileStore;
import com.alnoza.leoLive.TrackSender;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Writes a file in its own thread: the log (mode 5), the recent NMEA lines (mode 6), or the track
 * fileName in format mode, which adds that format's extension. Spaces and colons of the name
 * become underscores in the file name.
 */
public final class FileExportForm extends Form implements Runnable {
	private Displayable previous;
	private String fileName;
	private int mode;
	private String path;
	private LogFileStore store;
	private Gauge progress;

	public FileExportForm(Displayable previous, String fileName, int mode, String path, LogFileStore store) {
		super("Save");
		this.previous = previous;
		this.fileName = fileName;
		this.mode = mode;
		this.path = path;
		this.store = store;
		append(new StringItem("Writing", fileName));
		append(progress = new Gauge(null, false, 10, 0));
		// The thread starts inside the constructor, so every field must be set before this line.
		new Thread(this).start();
	}

	public final void run() {
		// "Track 1: a" becomes "Track_1__a". path is used as given, so it must end with a
		// separator.
		String file = path + fileName.replace(' ', '_').replace(':', '_');
		if (mode != 5 && mode != 6) {
			file += TrackSender.getFileExtension(mode);
		}
		try {
			DataOutputStream out = store.openOutput(file);
			try {
				if (mode == 5) {
					GpsTrackLive.log.writeRecordStore(out, progress);
				} else if (mode == 6) {
					GpsTrackLive.log.writeRecentLines(out, progress);
				} else {
					TrackSender.writeTrack(mode, out, fileName, progress);
				}
			} finally {
				// Stream and store are closed even when writing fails.
				out.close();
				store.close();
			}
			// Both outcomes return to previous.
			GpsTrackLive.showInfo("Saved to " + file, previous);
		} catch (Exception e) {
			GpsTrackLive.showError(e, previous);
		}
	}
}
