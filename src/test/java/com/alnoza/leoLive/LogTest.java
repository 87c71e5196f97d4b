package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Compressor;

/** The log viewer's pages, Clear, View NMEA, the exports to files and the upload to the stand-in server. */
public class LogTest {
	/**
	 * The temporary directory behind the file roots. Exported files are read back from under it.
	 */
	static File root;

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
		root = TracksTest.roots(Files.createTempDirectory("roots").toFile());
	}

	@AfterClass
	public static void restore() throws Exception {
		GpsTrackLive.getSettings().logNmea = false;
		GpsTrackLive.getSettings().storagePath = null;
		Compressor.progress = null;
		TracksTest.show(GpsTrackLive.getMainScreen());
		TracksTest.roots(null);
		TracksTest.delete(root);
	}

	/** Clears the log, writes entries 0..n-1 and opens the viewer from the main menu. */
	static LogViewer viewer(int n) throws Exception {
		// The viewer is opened first because Clear is one of its commands. It is opened again
		// after the writes so that the new viewer counts the new entries.
		open();
		Phone.press("Clear");
		for (int i = 0; i < n; i++)
			GpsTrackLive.log.log("entry " + i, 1);
		return open();
	}

	static LogViewer open() throws Exception {
		TracksTest.show(GpsTrackLive.getMainScreen());
		GpsTrackLive.getMainScreen().setSelectedIndex(3, true);
		Phone.press("Select");
		for (int i = 0; i < 50 && !(Phone.current() instanceof LogViewer); i++)
			Thread.sleep(100);
		return (LogViewer) Phone.current();
	}

	static String text(LogViewer v) {
		return ((StringItem) v.get(0)).getText();
	}

	@Test
	public void pagesClearsAndViewsNmea() throws Exception {
		LogViewer v = viewer(45);
		assertEquals("45 entries in log", v.getTitle());
		// Entries are numbered from 1, and a page holds 30 of them, so Next starts at "31:entry
		// 30".
		assertTrue(text(v).startsWith("1:entry 0\n2:entry 1\n"));
		Phone.press("Next");
		assertTrue(text(v).startsWith("31:entry 30\n"));
		Phone.press("Prev");
		assertTrue(text(v).startsWith("1:entry 0\n"));
		// NMEA lines are only kept while logNmea is set, so the flag is turned on before the
		// sentence is logged.
		GpsTrackLive.getSettings().logNmea = true;
		GpsTrackLive.log.logTimestamped("$GPGGA,100000,4641.400,N");
		Phone.press("View NMEA");
		assertTrue(text(v).contains(": $GPGGA,100000,4641.400,N\n"));
		Phone.press("Clear");
		assertEquals("0 entries in log", v.getTitle());
		// After Clear, every page shows the placeholder numbered 0.
		Phone.press("Prev");
		assertEquals("0:No log entries to display", text(v));
	}

	@Test
	public void exportsTheLogAndTheNmeaLinesToFiles() throws Exception {
		GpsTrackLive.getSettings().storagePath = "file:///c/";
		GpsTrackLive.getSettings().logNmea = true;
		GpsTrackLive.log.logTimestamped("$GPRMC,100000,A");
		viewer(3);
		Phone.press("Export");
		assertEquals("1:entry 0\n2:entry 1\n3:entry 2\n", saved("GpsTrackLive_"));
		open();
		Phone.press("Export NMEA");
		assertTrue(saved("GpsTrackLiveNMEA_").matches("(?s)1:.*: \\$GPRMC,100000,A\n.*"));
	}

	/** What the file named in "Saved to file:///c/<prefix>..." holds. */
	static String saved(String prefix) throws Exception {
		String a = TracksTest.alert();
		assertTrue(a, a.startsWith("Saved to file:///c/" + prefix) && a.endsWith(".log"));
		return new String(Files.readAllBytes(new File(root, a.substring(17)).toPath()));
	}

	@Test
	public void sendsTheLogToTheServer() throws Exception {
		Phone.server();
		// as a track submit leaves it
		Compressor.progress = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		viewer(40);
		Phone.press("Send to Server");
		assertTrue(TracksTest.alert().startsWith("The log was sent as GpsTrackLive_"));
		// The last log the server received is the one that Send to Server just sent.
		String sent = Phone.server().logs().get(Phone.server().logs().size() - 1);
		StringBuffer log = new StringBuffer();
		RecordStore rs = GpsTrackLive.log.getRecordStore();
		// Record ids start at 1. The expected text is rebuilt in the viewer's "n:text" format, and
		// the sent body must end with the separator followed by the whole log.
		for (int x = 1; x <= rs.getNumRecords(); x++)
			log.append(x + ":" + LogViewer.decodeRecord(rs.getRecord(x)) + "\n");
		assertTrue(sent.startsWith("platform: ") && sent.endsWith("------\n" + log));
	}
}
