/*
 * Shows a waiting screen while a track log starts: it restarts the GPS reader, starts a
 * position-polling session and runs a StartProgressTimerTask every second. Cancel undoes all three
 * and returns to the screen that was shown before.
 */
package com.alnoza.leoLive;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class TrackStartForm extends Form implements CommandListener
{
	private Timer      timer;
	private Settings   settings;
	private Command    cancelCommand;
	private Displayable previous;
  
	public TrackStartForm(Displayable displayable)
	{
		super("Start");
		this.previous = displayable;
		this.settings = GpsTrackLive.getSettings();
		this.append(new StringItem(null,"Connecting to GPS...\n"));
		// The animated gauge is added only on MIDP 2, where Gauge.INDEFINITE with
		// CONTINUOUS_RUNNING is available.
		if (GpsTrackLive.supportsMidp2()) this.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		GpsTrackLive.gpsTracker.restart();
		this.addCommand(this.cancelCommand = new Command("Cancel",Command.CANCEL,0));
		this.setCommandListener(this);
		GpsTrackLive.positionPoller.startSession();
		this.timer = new Timer();
		// The first run comes after 100 ms, then one run per second until the timer is cancelled.
		this.timer.schedule(new StartProgressTimerTask(this),100L,1000L);
		GpsTrackLive.log((byte)4, new StringBuffer().append("Started tracklog with ").append(GpsTrackLive.getPlatform()).append(':').append(this.settings.getGpsSource()).toString());
	}
  
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.cancelCommand)
		{
			// Cancelling the timer first stops further progress-task runs before the GPS reader
			// and the poller are stopped.
			this.timer.cancel();
			GpsTrackLive.gpsTracker.shutdown();
			GpsTrackLive.positionPoller.stop();
			GpsTrackLive.setScreen(this.previous);
		}
	}

	static Timer getTimer(TrackStartForm form)
	{
		return form.timer;
	}

	static Displayable getPrevious(TrackStartForm form)
	{
		return form.previous;
	}
}
