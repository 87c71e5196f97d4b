package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Asks before stopping a live track; Yes stops tracking (the poller sends the END of TRACK
 * signal) and offers to submit the track.
 */
public final class ConfirmStopForm extends Form implements CommandListener {
	/**
	 * Shown again when the answer is No.
	 */
	private Displayable previous;
	private Command yesCommand;
	private Command noCommand;

	public ConfirmStopForm(Displayable previous) {
		super("Stop");
		this.previous = previous;
		append(new StringItem(null, "Stop tracking?"));
		addCommand(yesCommand = new Command("Yes", Command.OK, 0));
		addCommand(noCommand = new Command("No", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == yesCommand) {
			// Tracking stops before the submit menu appears; that menu leads back to the main
			// screen, not to previous.
			GpsTrackLive.restart();
			GpsTrackLive.setScreen(new SubmitMenu(GpsTrackLive.getMainScreen()));
		} else if (c == noCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
