/*
 * Fills a List from the running TrackSender, or opens one settings form per entry, depending on
 * which constructor built it. The status variant leaves previous null, and commandAction uses that
 * to tell the two apart. It then hands its commands to the track screen. The menu variant opens
 * each settings form with itself as the screen to return to.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackSender;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Two screens in one class: OptionsForm() is the "Track Status" screen of the Next cycle, and
 * OptionsForm(d) the menu of settings screens that goes back to d.
 */
public final class OptionsForm extends List implements CommandListener {
	/**
	 * Distance in metres is multiplied by this when units is 1, giving the figure shown with "
	 * mi".
	 */
	private static final FieldElement MILES_PER_METER = new FieldElement(6214L, -7L);
	/**
	 * Null only on the status screen; the menu constructor always sets it.
	 */
	private Displayable previous;
	private Command backCommand;

	public OptionsForm() {
		super("Track Status", List.IMPLICIT);
		// Seven empty entries give refresh rows 0 to 6 to overwrite, since List.set throws
		// IndexOutOfBoundsException on a row that does not exist.
		for (int i = 0; i < 7; i++) {
			append("", null);
		}
		refresh();
		addCommand(GpsScreen.nextCommand);
		addCommand(GpsScreen.optionsCommand);
		addCommand(GpsScreen.reconnectCommand);
		addCommand(GpsScreen.stopCommand);
		setCommandListener(this);
	}

	public OptionsForm(Displayable previous) {
		super("Options", List.IMPLICIT);
		this.previous = previous;
		append("1. Display", null);
		append("2. Log", null);
		append("3. Advanced Options", null);
		append("4. Submit to Leonardo", null);
		append("5. Username/Password", null);
		append("6. SMS setup", null);
		addCommand(backCommand = new Command("Back", Command.BACK, 0));
		setCommandListener(this);
	}

	/** Shows the running track's name, distance, fix times, points and packets. */
	public final void refresh() {
		TrackSender track = GpsTrackLive.getTrackSender();
		FieldElement distance = track.getDistance();
		// A track with no distance yet shows 0 rather than failing on a null.
		if (distance == null) {
			distance = FieldElement.ZERO;
		}
		set(0, "Track: " + track.getTrackName(), null);
		// Units 1 shows miles; any other value shows kilometres, from metres divided by 1000.
		if (GpsTrackLive.getSettings().units == 1) {
			set(1, "Distance: " + GpsTrackLive.formatDecimal(distance.multiply(MILES_PER_METER), 2) + " mi", null);
		} else {
			set(1, "Distance: " + GpsTrackLive.formatDecimal(distance.divide(1000L), 2) + " km", null);
		}
		set(2, "Good fix: " + InputValidator.formatDuration(track.getGoodFixTime() / 1000), null);
		set(3, "Poor fix: " + InputValidator.formatDuration(track.getPoorFixTime() / 1000), null);
		set(4, "No fix: " + InputValidator.formatDuration(track.getNoFixTime() / 1000), null);
		set(5, "Points: " + track.pointCount, null);
		set(6, "Packets: " + track.getPacketsSent(), null);
	}

	public final void commandAction(Command c, Displayable d) {
		if (previous == null) {
			// The status screen takes the track screen's commands.
			if (c != List.SELECT_COMMAND) {
				// Implicit selection of a row is ignored; every other command is handled by the
				// track screen.
				GpsTrackLive.getTrackScreen().commandAction(c, d);
			}
		} else if (c == backCommand) {
			GpsTrackLive.setScreen(previous);
		} else if (c == List.SELECT_COMMAND) {
			// Indexes follow the append order in the menu constructor, so a new entry needs a case
			// at the same position.
			switch (getSelectedIndex()) {
			case 0:
				GpsTrackLive.setScreen(new DisplaySettingsForm(this));
				break;
			case 1:
				GpsTrackLive.setScreen(new LogSettingsForm(this));
				break;
			case 2:
				GpsTrackLive.setScreen(new AdvancedOptionsForm(this));
				break;
			case 3:
				GpsTrackLive.setScreen(new SubmitToLeonardoForm(this));
				break;
			case 4:
				GpsTrackLive.setScreen(new LoginForm(this));
				break;
			case 5:
				GpsTrackLive.setScreen(new SmsSetupForm(this));
				break;
			}
		}
	}
}
