/*
 * Gathers the GPS reader's public counters into one text item. It reuses the track screen's
 * command set and passes every command back to that screen.
 */
package unnamed;

import com.alnoza.leoLive.GpsReader;
import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The "Debug" screen of the Next cycle: the GPS reader's counters, refreshed every second.
 */
public final class StatusForm extends Form implements CommandListener {
	/**
	 * The single item whose text refresh replaces.
	 */
	private StringItem countersItem;

	public StatusForm() {
		super("Debug");
		append(countersItem = new StringItem(null, ""));
		refresh();
		addCommand(GpsScreen.nextCommand);
		addCommand(GpsScreen.optionsCommand);
		addCommand(GpsScreen.reconnectCommand);
		addCommand(GpsScreen.stopCommand);
		setCommandListener(this);
	}

	public final void refresh() {
		GpsReader gps = GpsTrackLive.getGpsTracker();
		// Each counter goes on its own line. Lines and bytes show the session figure before the
		// running total.
		countersItem.setText("Ready: " + gps.ready + ", fix: " + gps.hasFix
				+ "\nSentences: " + gps.sentenceCount
				+ "\nValid: " + gps.validSentences
				+ "\nUnknown: " + gps.unknownCount
				+ "\nLines: " + gps.linesRead + " / " + gps.totalLines
				+ "\nBytes: " + gps.sessionBytes + " / " + gps.totalBytes
				+ "\nErrors: " + gps.errorCount
				+ "\nRead errors: " + gps.readErrorCount
				+ "\nReconnects: " + gps.reconnectCount);
	}

	public final void commandAction(Command c, Displayable d) {
		// Every command, including Next, Options, Reconnect and Stop, is handled by the track
		// screen, not here.
		GpsTrackLive.getTrackScreen().commandAction(c, d);
	}
}
