/*
 * Shows a wait screen while the server IP is requested. The constructor starts a worker thread,
 * and run sends the lookup over TcpRequest, then schedules ServerIpTask on the form's timer to
 * poll for the result. The static accessors hand the poll count, request, limit, timer and
 * settings to that task when it passes the form in. Cancel stops the timer and returns to the main
 * screen.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class ServerIpForm extends Form implements Runnable,
		CommandListener {

	private Command cancelCommand;
	private Timer timer;
	private int pollCount;
	private int limit;
	private Settings settings;

	private TcpRequest request;

	private Thread worker = null;

	public ServerIpForm(Displayable previous) {
		super("Getting Server IP");
		settings = GpsTrackLive.getSettings();
		// The poll limit is read from settings once, at construction.
		this.limit = settings.ipLookupLimit;
		this.append(new StringItem(null, "Getting Server IP..." + "\n"));

		if (GpsTrackLive.supportsMidp2()) {
			Gauge waitGauge = new Gauge(null, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING);
			this.append(waitGauge);
		}
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);

		GpsTrackLive.log((byte) 4, "Getting Server IP");

		// The timer is there before the worker starts, so that Cancel can always stop it.
		this.timer = new Timer();
		// spawning a new thread for net requests
		worker = new Thread(this);
		worker.start();
	}

	public final void run() {
		request = new TcpRequest();
		// The request is sent on the worker thread, away from the UI thread that runs the
		// constructor.
		request.send(settings.ipServerAddress, "@@op=ip#");

		this.pollCount = 0;
		try {
			// The first poll comes after 100 ms, then one every second; pollCount is zeroed just
			// before so counting starts fresh.
			timer.schedule(new ServerIpTask(this), 100, 1000);
		} catch (IllegalStateException e) {
			// Cancel came first: nothing is polled
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			// Cancelling the timer stops any further polls, and a schedule attempted afterwards
			// throws, as handled in run.
			timer.cancel();
			GpsTrackLive.showAlert("Action Canceled", 3,
					GpsTrackLive.getMainScreen());
		}
	}

	static int getPollCount(ServerIpForm form) {
		return form.pollCount;
	}

	static void setPollCount(ServerIpForm form, int pollCount) {
		form.pollCount = pollCount;
	}

	static TcpRequest getRequest(ServerIpForm form) {
		return form.request;
	}

	static int getLimit(ServerIpForm form) {
		return form.limit;
	}

	static Timer getTimer(ServerIpForm form) {
		return form.timer;
	}

	static Settings getSettings(ServerIpForm form) {
		return form.settings;
	}
}
