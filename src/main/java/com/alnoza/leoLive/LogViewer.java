/*
 * Shows the entries of the log's record store, thirty at a time, and offers commands to page,
 * clear the log, export it or its NMEA lines to a file, upload it, or go back. Records are read by
 * consecutive ids starting at firstIndex; each one is decoded as a single UTF string and prefixed
 * with its id. Export goes through a FileChooser when no storage path is saved. Otherwise it goes
 * through a FileExportForm backed by a LogFileStore loaded by class name.
 */
package com.alnoza.leoLive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.FileChooser;
import unnamed.FileExportForm;
import unnamed.UploadForm;

public final class LogViewer extends Form implements CommandListener {
	final private StringItem textItem;
	final private static Command prevCommand = new Command("Prev",
			Command.SCREEN, 1);
	final private static Command nextCommand = new Command("Next",
			Command.SCREEN, 2);
	final private static Command clearCommand = new Command("Clear",
			Command.SCREEN, 3);
	final private static Command gotoCommand = new Command("Go to",
			Command.SCREEN, 4);
	final private static Command exportCommand = new Command("Export",
			Command.SCREEN, 5);
	final private static Command sendCommand = new Command("Send to Server",
			Command.SCREEN, 6);
	final private static Command exportNmeaCommand = new Command("Export NMEA",
			Command.SCREEN, 7);
	final private static Command viewNmeaCommand = new Command("View NMEA",
			Command.SCREEN, 8);
	final private static Command backCommand = new Command("Back",
			Command.SCREEN, 9);
	/**
	 * Has the same "Next" label but the BACK type, and commandAction handles it exactly like
	 * nextCommand.
	 */
	final private static Command nextPageCommand = new Command("Next",
			Command.BACK, 1);
	/**
	 * Taken from the log in the constructor and replaced by a freshly opened store after Clear.
	 */
	private RecordStore store;
	/**
	 * firstIndex is the record id of the first entry shown; it is 0 only after Clear has emptied
	 * the store.
	 */
	private int recordCount, firstIndex;
	private Displayable returnScreen; // what screen to return to
	private int pageSize = 30;

	private LogFileStore exporter;

	/**
	 * Requires GpsTrackLive.log to be non-null, and getNumRecords throws if the log's store is not
	 * open.
	 */
	public LogViewer(Displayable nextScreen) throws RecordStoreNotOpenException {
		super("View Log");

		returnScreen = nextScreen;
		RecordStore tmpStore = null;
		tmpStore = GpsTrackLive.log.getRecordStore();
		recordCount = tmpStore.getNumRecords();
		store = tmpStore;

		addCommand(nextCommand);
		addCommand(prevCommand);
		addCommand(clearCommand);
		addCommand(exportCommand);
		addCommand(sendCommand);
		addCommand(exportNmeaCommand);
		addCommand(viewNmeaCommand);
		addCommand(backCommand);
		addCommand(nextPageCommand);
		setCommandListener(this);

		textItem = new StringItem("", "");
		append(textItem);
		refresh();
		setCommandListener(this);
	}

	/**
	 * Always goes back to the first page and shows a placeholder line when the store is empty.
	 */
	private void refresh() {
		setTitle(recordCount + " entries in log");
		if (recordCount > 0) {
			String txt = loadFirstPage();
			textItem.setText(txt);
		} else {
			textItem.setText("0:" + "No log entries to display");
		}
	}

	// loads the first page of records depending on the pageSize
	private String loadFirstPage() {

		firstIndex = 1;
		String buf = "";
		int page = pageSize;
		// For example, 45 records give a full page of ids 1..30, while 12 records shrink the page
		// to 12.
		if (firstIndex + pageSize - 1 > recordCount)
			page = recordCount - firstIndex + 1;
		byte data[][] = new byte[page][];
		try {
			// load the pagesize-number of records starting from the current
			// index
			for (int i = 0; i < page; i++) {
				data[i] = store.getRecord(firstIndex + i);
				buf += (firstIndex + i) + ":" + decodeRecord(data[i]) + "\n";
			}
			return buf;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf;
	}

	// loads the next page - or less if necessary
	private String loadNextPage() {
		String buf = "";
		// Advances only when the new first id is still within the store. With 45 records,
		// firstIndex goes from 1 to 31 and the page shrinks to 15 (ids 31..45); another Next
		// reloads the same page.
		if ((firstIndex + pageSize) <= recordCount)
			firstIndex += pageSize; // advance the index
		if (firstIndex > recordCount)
			firstIndex = recordCount; // check that the index is not too big
		int page = pageSize;
		if (firstIndex + pageSize - 1 > recordCount) // if not enough records
			page = recordCount - firstIndex + 1;

		if (page <= 0)
			page = 1;

		byte data[][] = new byte[page][];
		try {
			for (int i = 0; i < page; i++) {
				data[i] = store.getRecord(firstIndex + i);
				buf += (firstIndex + i) + ":" + decodeRecord(data[i]) + "\n";
			}
			return buf;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf;
	}

	// goes to previous page
	private String loadPrevPage() {
		String buf = "";
		int page = pageSize;
		// Moves back only when a whole page fits above; from 31 it goes to 1, and from 1 it stays
		// at 1 and reloads that page.
		if (firstIndex - pageSize > 0) // check that the index will not be
										// smaller than 0
			firstIndex -= pageSize;
		if (firstIndex < 1)
			firstIndex = 1;
		if (firstIndex + pageSize - 1 > recordCount)
			page = recordCount - firstIndex + 1;

		if (page <= 0)
			page = 1;
		byte data[][] = new byte[page][];
		try {
			for (int i = 0; i < page; i++) {
				data[i] = store.getRecord(firstIndex + i);
				buf += (firstIndex + i) + ":" + decodeRecord(data[i]) + "\n";
			}
			return buf;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf;
	}

	/**
	 * Expects each record to hold a string written in DataOutputStream.writeUTF form. Any read
	 * failure returns null, which string concatenation prints as "null".
	 */
	public static String decodeRecord(byte[] data) {
		String out = null;
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			out = din.readUTF();
		} catch (Exception e) {
		}
		return out;
	}

	public final void commandAction(Command comm, Displayable dis) {
		if (comm == nextCommand || comm == nextPageCommand) {
			// Skipped when already showing the last id, so a one-entry store never reloads.
			if (firstIndex < recordCount) {
				String buf = loadNextPage();
				textItem.setText(buf);
			}
		} else if (comm == prevCommand) {
			// Runs on every page except after Clear, when firstIndex is 0.
			if (firstIndex > 0) {
				String buf = loadPrevPage();
				textItem.setText(buf);
			}
		} else if (comm == clearCommand) {
			try {
				store.closeRecordStore();
				// The store must be closed before it can be deleted; it is then reopened empty and
				// the count reread, with no page shown.
				RecordStore.deleteRecordStore("MIDPLog");
				store = GpsTrackLive.log.openRecordStore();
				recordCount = store.getNumRecords();
				firstIndex = 0;
			} catch (Exception e) {
			}
			refresh();
		} else if (comm == exportCommand) {
			// The how value is passed on unchanged to the chooser or export form.
			exportLog(5, "GpsTrackLive_"
					+ GpsTrackLive.nowDateTime() + ".log");
		} else if (comm == sendCommand) {
			// Unlike the export names, the upload name carries the user id and replaces spaces and
			// colons with underscores, so HH:mm becomes HH_mm.
			String filename = "GpsTrackLive_" + GpsTrackLive.getSettings().getUserId() + "_" + GpsTrackLive.nowDateTime().replace(' ', '_').replace(':', '_') + ".log";
			GpsTrackLive.setScreen(new UploadForm(this, filename, 5));
		} else if (comm == viewNmeaCommand) {
			// Shows the last 10 lines from the log in place of the page; the next page command
			// replaces them again.
			String buf = GpsTrackLive.log.getRecentLines(10);
			textItem.setText(buf);
		} else if (comm == exportNmeaCommand) {
			exportLog(6, "GpsTrackLiveNMEA_"
					+ GpsTrackLive.nowDateTime() + ".log");
		} else if (comm == backCommand) {
			GpsTrackLive.setScreen(returnScreen);
		}
	}

	/**
	 * Has three outcomes: choose a folder when no path is saved, open the export form on the saved
	 * path, or show an info alert on devices without file access.
	 */
	private void exportLog(int how, String filename) {
		if (GpsTrackLive.supportsFileConnection()) {
			try {
				Settings settings = GpsTrackLive.getSettings();
				if (settings.storagePath == null) {
					GpsTrackLive.setScreen(new FileChooser(returnScreen,
							filename, how));
					return;
				}

				// Loaded by name only after file support is confirmed, and kept in a field. A
				// failure to load or create it is caught, and an error alert then returns to
				// returnScreen.
				exporter = (LogFileStore) Class.forName(
						"com.alnoza.leoLive.FileStore").newInstance();
				GpsTrackLive.setScreen(new FileExportForm(returnScreen,
						filename, how, settings.storagePath, exporter));
			} catch (Exception e) {
				GpsTrackLive.showError(e, returnScreen);
				return;
			}
		} else
			GpsTrackLive
					.showInfo(
							"This device does not support local file access from Java.",
							returnScreen);
		return;
	}

}
