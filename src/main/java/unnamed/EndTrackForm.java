package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Ends the track that the last run left open: the poller sends its END of TRACK signal with the
 * session id and sequence restored into PacketBuilder and clears the running flag. Cancel puts the
 * session back to none and leaves the flag, so no END goes out and the question comes again on the
 * next start.
 */
public final class EndTrackForm extends Form implements CommandListener {
	private Displayable next;
	private Command sendCommand;
	private Command cancelCommand;

	public EndTrackForm(Displayable next) {
		super("End of Track");
		this.next = next;
		// The track name is read once, when the form is made.
		append(new StringItem(null, "Send the END of TRACK signal for track " + GpsTrackLive.getSettings().trackName + " ?"));
		addCommand(sendCommand = new Command("Send", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			// Stopping the poller is what sends the END signal and clears the running flag; the
			// alert then leads on to next.
			GpsTrackLive.positionPoller.stop();
			GpsTrackLive.showAlert("The END of TRACK signal was sent.", 3, next);
		} else if (c == cancelCommand) {
			// Session 0 means none, so no END goes out; the running flag stays set and the
			// question returns on the next start.
			PacketBuilder.setSessionId(0);
			GpsTrackLive.setScreen(next);
		}
	}
}
