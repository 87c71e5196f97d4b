/*
 * Shows a three-choice list asking whether to submit a track to Leonardo, then routes the choice
 * on through GpsTrackLive. The constructor settles the track name once, and commandAction later
 * reuses that stored name. It opens a TrackSubmission screen for either submit entry, or an alert
 * that leads back to the main screen.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SubmitMenu extends List implements CommandListener {
	
	private Command okCommand, cancelCommand;
	private String trackName;

	public SubmitMenu(Displayable display) {
		this(display, null);
	}

	/** Offers to submit the named track, or with none the current (or last) track. */
	public SubmitMenu(Displayable display, String name) {
		super("Submit to Leonardo?", List.IMPLICIT);
		trackName = name;

		// The name is chosen in fallback order: the name passed in, then the active track sender's
		// name, then the name in settings when the result is still null or empty.
		if (trackName == null && GpsTrackLive.trackSender != null)  trackName = GpsTrackLive.trackSender.getTrackName();
		if (trackName == null || trackName.length() == 0) trackName = GpsTrackLive.getSettings().trackName;

		int[] storeInfo = TrackStore.getStoreInfo(trackName);
		// The size shown is 2048 plus store entry 9 doubled; for example, a value of 1000 gives
		// formatSize(4048).
		append(new StringBuffer("1.Submit [").append(GpsTrackLive.getSettings().uploadInterval).append("s] (").append(InputValidator.formatSize(2048 + (storeInfo[9]<<1))).append(")").toString(), null);
		append(new StringBuffer("2.Submit [").append(GpsTrackLive.getSettings().getSubmitInterval()).append("s] (").append(InputValidator.formatSize(2048)).append(")").toString(), null);
		append("3.DONT Submit", null);

		addCommand(okCommand = new Command("OK", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// In an IMPLICIT list, picking an item fires SELECT_COMMAND, so it is handled the same as
		// OK on the highlighted entry.
		if (command == okCommand || command == SELECT_COMMAND) {
			// Index 1 passes 10 and index 0 passes 9 to TrackSubmission; any other index takes the
			// not-submitted alert.
			if (getSelectedIndex() == 1 ) GpsTrackLive.setScreen(new TrackSubmission(GpsTrackLive.getMainScreen(), trackName,10));
			else if (getSelectedIndex() == 0) GpsTrackLive.setScreen(new TrackSubmission(GpsTrackLive.getMainScreen(), trackName,9));
			else GpsTrackLive.showAlert("The track was not submitted, Press OK to return to main menu", 0, GpsTrackLive.getMainScreen());
		}
		else if (command == cancelCommand)   GpsTrackLive.showAlert("Action cancelled, Press OK to return to main menu", 0, GpsTrackLive.getMainScreen());
	}
}
