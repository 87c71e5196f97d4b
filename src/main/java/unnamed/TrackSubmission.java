package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackSender;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Submits a track to the server in its own thread and shows the server's answer, then goes on to
 * the next screen. format 9 uploads the stored points, 10 only names the live data already sent.
 */
public final class TrackSubmission extends Form implements Runnable {
	private Displayable next;
	private String trackName;
	private int format;
	private Gauge progress;
	private StringItem status;
	private StringItem sizes;

	public TrackSubmission(Displayable next, String trackName, int format) {
		super("Submit");
		this.next = next;
		this.trackName = trackName;
		this.format = format;
		append(status = new StringItem("Submitting", trackName));
		append(progress = new Gauge(null, false, 10, 0));
		append(sizes = new StringItem("", null));
		// Started last, after the items exist, because the upload writes to progress, status and
		// sizes; it runs off the event thread, so the form can still be drawn while it works.
		new Thread(this).start();
	}

	public final void run() {
		// The answer is "code:text"; code 0 carries the server's reply.
		SplitPair result = SplitPair.split(TrackSender.uploadTrack(format, trackName, progress, status, sizes), ":");
		// Any other code gives the same failure message, followed by the text after the colon.
		if (result.toInt() == 0) {
			GpsTrackLive.showInfo(result.value, next);
		} else {
			GpsTrackLive.showInfo("The track was not submitted: " + result.value, next);
		}
	}
}
