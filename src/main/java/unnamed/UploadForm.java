/*
 * Sends the log to the server in a background thread and then reports the outcome on the screen it
 * came from. The constructor builds a status text, a ten-step gauge and a sizes text, then starts
 * the thread. run hands those three items to MidpLogger.uploadLogFile so the upload can update
 * them. It then shows either a confirmation or the error, and each of these leads back to
 * previous.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.MidpLogger;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Uploads the log to the server as fileName in its own thread, then goes back to previous.
 */
public final class UploadForm extends Form implements Runnable {
	private Displayable previous;
	private String fileName;
	private Gauge progress;
	private StringItem status;
	private StringItem sizes;

	public UploadForm(Displayable previous, String fileName, int format) {
		super("Send to Server");
		this.previous = previous;
		this.fileName = fileName;
		append(status = new StringItem("", fileName));
		append(progress = new Gauge(null, false, 10, 0));
		append(sizes = new StringItem("", null));
		// The thread starts last, so the items it updates are already on the form.
		new Thread(this).start();
	}

	public final void run() {
		try {
			MidpLogger.uploadLogFile(fileName, progress, status, sizes);
			GpsTrackLive.showInfo("The log was sent as " + fileName, previous);
		} catch (Exception e) {
			GpsTrackLive.showError(e, previous);
		}
	}
}
