/*
 * Lets the user view and change low-level settings. The constructor copies the shared Settings
 * into a popup of send modes and a multi-select list of tweaks. OK writes every control back into
 * Settings, saves, and returns to the previous screen, while Cancel returns without touching
 * Settings. The tweak rows are read and written by fixed position, so the order of the append
 * calls is what ties the two methods together.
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

public final class AdvancedOptionsForm extends Form implements CommandListener {

	private Displayable previous;
	private Command okCommand;
	private Command cancelCommand;
	private ChoiceGroup sendModeChoice;
	private ChoiceGroup tweaksChoice;

	public AdvancedOptionsForm(Displayable previous) {
		super("Advanced Options");
		this.previous = previous;
		Settings settings = GpsTrackLive.getSettings();

		sendModeChoice = new ChoiceGroup("Send GPS points with", Choice.POPUP);
		sendModeChoice.append("UDP (x1 cost)", null);
		sendModeChoice.append("TCP (x8 cost)", null);
		sendModeChoice.append("HTTP (x20 cost)", null);
		sendModeChoice.append("LiveProxy (WinMobile)", null);
		// The send mode is stored as the row index, 0 to 3 in append order; a stored value outside
		// that range makes setSelectedIndex throw IndexOutOfBoundsException.
		sendModeChoice.setSelectedIndex(settings.sendMode, true);

		tweaksChoice = new ChoiceGroup("Tweaks", Choice.MULTIPLE);
		tweaksChoice.append("Fix Bottom Margin (WinMob)", null);// 0
		tweaksChoice.append("Flush TCP (Sony + WinMob)", null);// 1
		tweaksChoice.append("Open GPRS for WinMob", null);// 2
		tweaksChoice.append("Fix Menu Order", null);// 3
		tweaksChoice.append("Disable BT (HTC)", null);// 4
		tweaksChoice.append("Fix 411 Error", null);// 5

		// Row 0 is derived rather than stored: any positive bottom bar height ticks it.
		if (settings.bottomBarHeight > 0) {
			tweaksChoice.setSelectedIndex(0, true);
		}
		if (settings.flushTcp) {
			tweaksChoice.setSelectedIndex(1, true);
		}
		if (settings.openGprs) {
			tweaksChoice.setSelectedIndex(2, true);
		}
		// Row 3 is the inverse of menuOrderNormal and is ticked when the normal order is off.
		if (!settings.menuOrderNormal) {
			tweaksChoice.setSelectedIndex(3, true);
		}
		if (settings.disableBt) {
			tweaksChoice.setSelectedIndex(4, true);
		}
		if (settings.fix411Error) {
			tweaksChoice.setSelectedIndex(5, true);
		}

		append("These are options you should NOT normally change. Beware!!!");
		append(sendModeChoice);
		append(tweaksChoice);

		addCommand(okCommand = new Command("OK", Command.OK, 0));
		addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			Settings settings = GpsTrackLive.getSettings();
			// Maps back to the same index the constructor used, so row 2 stores 2.
			settings.sendMode = sendModeChoice.getSelectedIndex();
			// tweaks
			// bottom margin fix
			if (tweaksChoice.isSelected(0)) {
				// Ticking the margin fix always stores a height of 30, so a different positive
				// height shown as ticked becomes 30 on OK.
				settings.bottomBarHeight = 30;
			} else {
				settings.bottomBarHeight = 0;
			}
			// TCP Flush
			if (tweaksChoice.isSelected(1)) {
				settings.flushTcp = true;
			} else {
				settings.flushTcp = false;
			}
			// Force using GPRS
			if (tweaksChoice.isSelected(2)) {
				settings.openGprs = true;
			} else {
				settings.openGprs = false;
			}

			// menu order
			if (tweaksChoice.isSelected(3)) {
				// Goes through the setter rather than the field, and is inverted as in the
				// constructor.
				settings.setMenuOrderNormal(false);
			} else {
				settings.setMenuOrderNormal(true);
			}

			// disable bluetooth
			if (tweaksChoice.isSelected(4)) {
				settings.disableBt = true;
			} else {
				settings.disableBt = false;
			}

			// fix 411 error
			if (tweaksChoice.isSelected(5)) {
				settings.fix411Error = true;
			} else {
				settings.fix411Error = false;
			}
			// Save runs only after every field is set, so one save persists all changes.
			settings.save();
			GpsTrackLive.setScreen(previous);
		} else if (command == cancelCommand) {
			GpsTrackLive.setScreen(previous);
		}
	}
}
