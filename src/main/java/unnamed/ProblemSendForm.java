/*
 * Builds a single GET carrying the user name, password, problem number and, when known, the
 * position. It polls that request from a worker thread and reports the outcome in an info screen
 * that returns to previous. The Send command starts this worker.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.Settings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Sends the problem chosen in ProblemReportList (stored as problemType) to the server with
 * client.php?op=problem, with the user and the last position, and shows the answer.
 */
public final class ProblemSendForm extends Form implements CommandListener, Runnable {
	private Displayable previous;
	private Command sendCommand;
	private Command cancelCommand;

	public ProblemSendForm(Displayable previous) {
		super("Problem");
		this.previous = previous;
		// problemType indexes problemLabels directly, so a value outside that array makes the
		// constructor throw.
		append(new StringItem("Send to the server:", ProblemReportList.problemLabels[GpsTrackLive.getSettings().problemType]));
		addCommand(sendCommand = new Command("Send", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			// Removing Send stops a second press from starting a second request thread.
			removeCommand(sendCommand);
			append(new Gauge("Sending...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			// The request and its polling run off the UI thread, so the gauge keeps animating
			// meanwhile.
			new Thread(this).start();
		} else if (c == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}

	/** Waits up to 30 seconds for the answer. */
	public final void run() {
		Settings settings = GpsTrackLive.getSettings();
		GeoPoint position = GpsTrackLive.getGpsTracker().getPosition();
		HttpGetTask request = new HttpGetTask();
		request.request("http://" + settings.getWebsite() + "/client.php?op=problem&user=" + InputValidator.urlEncode(settings.getUserName())
				+ "&pass=" + InputValidator.urlEncode(settings.getUserPassword()) + "&problem=" + settings.problemType
				+ (position == null ? "" : "&pos=" + position.toQueryString()));
		try {
			// Checks once a second for at most 30 seconds; an interrupt ends the wait early and
			// falls through to the result check.
			for (int i = 0; i < 30 && !request.isFinished(); i++) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
		// Success needs a finished request with code 0. A request still running after the wait is
		// reported as a failure with whatever code it holds then.
		if (request.isFinished() && request.getResponseCode() == 0) {
			GpsTrackLive.showInfo("Problem report sent. " + request.getResponse(), previous);
		} else {
			GpsTrackLive.showInfo("The problem report could not be sent (" + request.getResponseCode() + ")", previous);
		}
	}
}
