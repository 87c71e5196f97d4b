/*
 * Edits two SMS targets held in the shared Settings, each with a phone number, a sending interval
 * in minutes and a text or binary format. OK and both send commands first copy every field into
 * Settings and save them with saveSmsConf. The send commands then also send a test message to the
 * number just saved and report the outcome. Cancel returns without saving.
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

public final class SmsSetupForm extends Form implements CommandListener {

	private Displayable previous;
	private Command okCommand;
	private Command cancelCommand;
	private Command sendPhone1Command;
	private Command sendPhone2Command;
	private TextField phone1Field;
	private TextField interval1Field;
	private TextField phone2Field;
	private TextField interval2Field;
	private ChoiceGroup format1Choice;
	private ChoiceGroup format2Choice;
	private Settings settings;

	public SmsSetupForm(Displayable previous) {
		super("SMS setup");
		this.previous = previous;
		settings = GpsTrackLive.getSettings();

		// Phone fields hold at most 20 characters, and interval fields hold at most 5 digits.
		phone1Field = new TextField("Phone 1", settings.phone1, 20,
				TextField.PHONENUMBER);
		interval1Field = new TextField("Interval in minutes", Integer
				.toString(settings.interval1Minutes), 5, TextField.NUMERIC);
		format1Choice = new ChoiceGroup("Format of SMS", Choice.POPUP);
		format1Choice.append("Simple Text", null);
		format1Choice.append("Binary", null);
		// The format is stored as the row index: 0 is simple text, 1 is binary.
		format1Choice.setSelectedIndex(settings.format1, true);

		phone2Field = new TextField("Phone 2", settings.phone2, 20,
				TextField.PHONENUMBER);
		interval2Field = new TextField("Interval in minutes", Integer
				.toString(settings.interval2Minutes), 5, TextField.NUMERIC);
		format2Choice = new ChoiceGroup("Format of SMS", Choice.POPUP);
		format2Choice.append("Simple Text", null);
		format2Choice.append("Binary", null);
		format2Choice.setSelectedIndex(settings.format2, true);

		append("Set '0' in 'Interval' to disable SMS sending");
		append(phone1Field);
		append(interval1Field);
		append(format1Choice);

		append(phone2Field);
		append(interval2Field);
		append(format2Choice);

		addCommand(okCommand = new Command("OK", Command.OK, 0));
		addCommand(sendPhone1Command = new Command("Send SMS to #1",
				Command.SCREEN, 1));
		addCommand(sendPhone2Command = new Command("Send SMS to #2",
				Command.SCREEN, 2));
		addCommand(cancelCommand = new Command("Cancel", Command.BACK, 0));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Grouping the send commands with OK means a test SMS always goes to the number on screen,
		// not to an older saved one.
		if (command == okCommand || command == sendPhone1Command
				|| command == sendPhone2Command) {
			settings.phone1 = phone1Field.getString();
			try {
				// Empty or unparsable input stores 0, which the on-screen note treats as disabled;
				// for example, a cleared field gives 0.
				settings.interval1Minutes = Integer.parseInt(interval1Field
						.getString());
			} catch (NumberFormatException e) {
				settings.interval1Minutes = 0;
			}
			settings.format1 = format1Choice.getSelectedIndex();
			settings.phone2 = phone2Field.getString();
			try {
				settings.interval2Minutes = Integer.parseInt(interval2Field
						.getString());
			} catch (NumberFormatException e) {
				settings.interval2Minutes = 0;
			}
			settings.format2 = format2Choice.getSelectedIndex();
			settings.saveSmsConf();
			// This screen switch runs before the send below, and the info shown after sending gets
			// this form as its screen.
			GpsTrackLive.setScreen(previous);

		} else if (command == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}

		// Runs after the save block above; Cancel never reaches here because it matches neither
		// send command.
		if (command == sendPhone1Command) {
			boolean sent = GpsTrackLive.sendSms(settings.phone1,
					"Leonardo Live Test SMS");
			if (sent) {
				GpsTrackLive.showInfo("SMS send OK", this);
			} else {
				GpsTrackLive.showInfo("SMS problem in sending", this);
			}
		} else if (command == sendPhone2Command) {
			boolean sent = GpsTrackLive.sendSms(settings.phone2,
					"Leonardo Live Test SMS");
			if (sent) {
				GpsTrackLive.showInfo("SMS send OK", this);
			} else {
				GpsTrackLive.showInfo("SMS problem in sending", this);
			}
		}
	}
}
