/*
 * Sets up automatic submission to a Leonardo server. The constructor preselects the saved server
 * and upload interval and fills in the username and password. OK validates the text fields, stores
 * everything in Settings, saves and returns. Server rows come from settings.siteNames, while the
 * stored value comes from settings.serverIds at the same index, so both arrays must list the
 * servers in the same order.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SubmitToLeonardoForm extends Form implements CommandListener {

	private Displayable previous;
	private Command cancelCommand;
	private Command okCommand;
	private ChoiceGroup serverChoice;
	private ChoiceGroup intervalChoice;
	private TextField usernameField;
	private TextField passwordField;

	/**
	 * These are parallel arrays: label i is shown for value i, so both must keep the same length
	 * and order.
	 */
	private static String[] intervalLabels = { "2 secs", "4 secs", "6 secs" };
	private static int[] intervalValues = { 2, 4, 6 };

	public SubmitToLeonardoForm(Displayable previous) {
		super("Submit to Leonardo");
		this.previous = previous;
		Settings settings = GpsTrackLive.getSettings();
		// The saved server id is turned into a row with InputValidator.nearestIndex over
		// serverIds.
		int selectedIndex = InputValidator.nearestIndex(settings.serverIds, settings
				.getLeonardoServer());
		serverChoice = new ChoiceGroup("Select Server", Choice.POPUP,
				settings.siteNames, null);
		serverChoice.setSelectedIndex(selectedIndex, true);
		usernameField = new TextField("Username", settings.getUserName(), 20,
				TextField.ANY);
		passwordField = new TextField("Password", settings.getUserPassword(), 20,
				TextField.PASSWORD);
		intervalChoice = new ChoiceGroup("Interval when uploading/saving",
				Choice.POPUP, intervalLabels, null);
		intervalChoice.setSelectedIndex(InputValidator.nearestIndex(intervalValues,
				settings.uploadInterval), true);

		cancelCommand = new Command("Cancel", Command.EXIT, 1);
		okCommand = new Command("OK", Command.OK, 1);

		append("Setup auto submission to a leonardo Server after the flight ends");
		append(serverChoice);
		append(usernameField);
		append(passwordField);
		append(intervalChoice);

		addCommand(cancelCommand);
		addCommand(okCommand);

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {

			// An empty username or password shows an alert and keeps the form open, leaving
			// Settings unchanged.
			if (usernameField.getString().length() == 0) {
				GpsTrackLive.showAlert("Please enter a valid username.",
						3, this);
				return;
			}
			if (passwordField.getString().length() == 0) {
				GpsTrackLive.showAlert("Please enter a password.",
						3, this);
				return;
			}

			Settings settings = GpsTrackLive.getSettings();

			// The row index picks the id, so row 1 stores serverIds[1].
			settings.setLeonardoServer(settings.serverIds[serverChoice
					.getSelectedIndex()]);

			settings.setUserName(usernameField.getString());
			settings.setUserPassword(passwordField.getString());

			// The row index picks the value, so choosing "6 secs" stores 6.
			settings.uploadInterval = intervalValues[intervalChoice
					.getSelectedIndex()];
			settings.save();

			GpsTrackLive.setScreen(previous);

		} else if (command == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}

}
