/*
 * Puts all preferences back to their defaults only after an explicit Yes; No returns to the
 * previous screen unchanged.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Asks before putting every setting back to its default.
 */
public final class ResetForm extends Form implements CommandListener {
	private Displayable previous;
	private Command yesCommand;
	private Command noCommand;

	public ResetForm(Displayable previous) {
		super("Reset Settings");
		this.previous = previous;
		append(new StringItem(null, "You are about to reset all settings to their defaults, are you sure ?"));
		addCommand(yesCommand = new Command("Yes", Command.OK, 0));
		addCommand(noCommand = new Command("No", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == yesCommand) {
			// Preferences are reset before the screen list is rebuilt, so the rebuilt screens read
			// the default values.
			GpsTrackLive.getSettings().resetPrefs();
			GpsTrackLive.buildScreenList();
			// The alert leads back to previous.
			GpsTrackLive.showAlert("Settings were reset.", 0, previous);
		} else if (c == noCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
