package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.LogViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main menu. Its commands go through a CommandDispatcher, which runs each one in its own
 * thread and hands it back here as firstCommand (open the selected entry) or secondCommand (exit).
 */
public final class MainScreen extends List implements CommandListener {

	/**
	 * Set to the menu by the constructor.
	 */
	static CommandListener listener;
	static final Command firstCommand = new Command("Select", Command.OK, 1);
	static final Command secondCommand = new Command("Exit", Command.EXIT, 2);

	public MainScreen() {
		super("GpsTrackLive", List.IMPLICIT);
		append("1. Start Tracking", null);
		append("2. GPS Selection", null);
		append("3. Tracks", null);
		append("4. View Log", null);
		append("5. Login", null);
		append("6. Settings", null);
		append("7. Misc", null);
		append("8. Report a Problem", null);
		addCommand(firstCommand);
		addCommand(secondCommand);
		listener = this;
		setCommandListener(new CommandDispatcher(this, 0));
	}

	static Displayable screenOf(MainScreen menu) {
		return menu;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == secondCommand) {
			GpsTrackLive.exit();
		} else if (c == firstCommand) {
			try {
				// The cases follow the order of the appends above, so a new entry needs both.
				switch (getSelectedIndex()) {
				case 0:
					// Each screen is given d, this menu, to go back to.
					GpsTrackLive.setScreen(new StartConfirmForm(d));
					break;
				case 1:
					GpsTrackLive.setScreen(new GpsTypeList(d));
					break;
				case 2:
					GpsTrackLive.setScreen(new TrackListScreen(d));
					break;
				case 3:
					GpsTrackLive.setScreen(new LogViewer(d));
					break;
				case 4:
					GpsTrackLive.setScreen(new LoginForm(d));
					break;
				case 5:
					GpsTrackLive.setScreen(new OptionsForm(d));
					break;
				case 6:
					GpsTrackLive.setScreen(new MiscMenuForm(d));
					break;
				case 7:
					GpsTrackLive.setScreen(new ProblemReportList(d));
					break;
				}
			} catch (Exception e) {
				// the screen could not be built, e.g. a store that does not open
				GpsTrackLive.showError(e, d);
			}
		}
	}
}
