package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WinMobileGps;
import unnamed.DeviceList;
import unnamed.GpsConnectPrompt;
import unnamed.GpsFix;
import unnamed.GpsTypeList;
import unnamed.InfoDialog;
import unnamed.QualifiedCoordinates;
import unnamed.SerialPortList;

/** Each entry of the GPS choice, through its stand-in device, into the MIDlet's GpsReader. */
public class GpsSourcesTest {

	/** What GpsReader shows of src/test/resources/gps-test.nmea, replayed today. */
	private static String fed;
	/**
	 * Restored in restore(), because choose() changes the stored source.
	 */
	private static int oldSource;
	/** Whether this JVM serves 127.0.0.1:20175 (an emulator of the same machine may hold it). */
	private static boolean ownFeed;

	@BeforeClass
	public static void feed() throws Exception {
		System.setProperty("standin.nmea", "src/test/resources/gps-test.nmea");
		// what MicroEmulator's own configuration gives the MIDlet (read by the serial port choice)
		System.setProperty("microedition.profiles", "MIDP-2.0");
		Phone.start();
		Phone.devices();
		try {
			// Fails with IOException when the port is already taken; readsAgainWhenTheLinkDrops is
			// then skipped.
			WinMobileGps.start();
			ownFeed = true;
		} catch (IOException e) {
			ownFeed = false;
		}
		oldSource = GpsTrackLive.getSettings().getGpsSource();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Built from the UTC date, because the replay is stamped with today's date. Calendar.MONTH
		// counts from 0, and there is no zero padding because assertShows joins the plain ints.
		fed = "46.6900 7.8328 1234.5 m 50.0 km/h " + utc.get(Calendar.YEAR) + "-" + (utc.get(Calendar.MONTH) + 1)
				+ "-" + utc.get(Calendar.DAY_OF_MONTH);
	}

	/** The reader forgets what an earlier test fed it. */
	@Before
	public void forget() {
		GpsReader gps = GpsTrackLive.gpsTracker;
		GpsTrackLive.getSettings().setGpsSource(5); // restart() reads the settings; source 5 starts no thread
		gps.restart();
		// Zero values mean a position left over from an earlier test can never match fed.
		gps.setPosition("0", "0");
		gps.setSpeed("0");
		gps.setAltitude("0");
		gps.year = 0;
	}

	@After
	public void stop() {
		GpsTrackLive.restart();
	}

	@AfterClass
	public static void restore() {
		System.clearProperty("standin.nmea");
		Settings settings = GpsTrackLive.getSettings();
		settings.setGpsSource(oldSource);
		// The simulated GPS test switches this on, so it is switched off again here.
		settings.setAlternateServer(false);
		settings.save();
	}

	private static void choose(int entry) throws Exception {
		GpsTrackLive.setScreen(new GpsTypeList(GpsTrackLive.getMainScreen()));
		((GpsTypeList) Phone.waitFor(GpsTypeList.class)).setSelectedIndex(entry, true);
		Phone.press("OK");
	}

	/** Waits up to ten seconds for the reader to show expected; source is the one tracked. */
	private static void assertShows(int source, String expected) throws Exception {
		GpsReader gps = GpsTrackLive.gpsTracker;
		String shown = null;
		// Up to 100 tries, 100 ms apart: ten seconds in all.
		for (int i = 0; i < 100 && !expected.equals(shown); i++) {
			Thread.sleep(100);
			shown = gps.getPosition() == null || gps.getAltitude() == null ? null
					: GpsTrackLive.formatDecimal(gps.getPosition().getLatitude(), 4) + " "
					+ GpsTrackLive.formatDecimal(gps.getPosition().getLongitude(), 4) + " "
					+ GpsTrackLive.formatDecimal(gps.getAltitude(), 1) + " m "
					+ GpsTrackLive.formatDecimal(gps.getSpeedKmh(), 1) + " km/h " + gps.year + "-" + gps.month
					+ "-" + gps.day;
		}
		assertEquals(expected, shown);
		// The right values are not enough on their own; the chosen entry must also have stored its
		// source.
		assertEquals(source, GpsTrackLive.getSettings().getGpsSource());
	}

	@Test
	public void bluetoothOpensTheChosenDevicesUrl() throws Exception {
		choose(0);
		DeviceList list = (DeviceList) Phone.waitFor(DeviceList.class);
		// line 0 says "[Searching...]"; the device found comes next
		for (int i = 0; i < 100 && list.getDevice(1) == null; i++)
			Thread.sleep(100);
		// Entry 1 is the first device found; entry 0 is the "[Searching...]" line.
		list.setSelectedIndex(1, true);
		Phone.fire();
		assertShows(1, fed);
		assertEquals("Stand-in GPS", GpsTrackLive.getSettings().getBtName());
		assertTrue(GpsTrackLive.getSettings().getBtAddress().startsWith("btspp://0B1000000100:"));
	}

	@Test
	public void serialPortIsConfirmedAndOpened() throws Exception {
		choose(1);
		((SerialPortList) Phone.waitFor(SerialPortList.class)).setSelectedIndex(1, true);
		Phone.press("OK");
		Phone.waitFor(GpsConnectPrompt.class);
		Phone.press("Yes");
		assertShows(2, fed);
		assertEquals("COM1", GpsTrackLive.getSettings().getComPort());
	}

	@Test
	public void internalGps() throws Exception {
		choose(2);
		assertShows(4, fed);
		// an update without NMEA after those with it is read from its coordinates (the first four
		// updates without it are dropped)
		for (int i = 0; i < 5; i++)
			GpsTrackLive.gpsTracker.listener.onFix(new GpsFix(new QualifiedCoordinates(47.5, 8.25, 500f, 5f, 5f), 10f, 90f,
					System.currentTimeMillis()));
		assertEquals("47.5000", GpsTrackLive.formatDecimal(GpsTrackLive.gpsTracker.getPosition().getLatitude(), 4));
	}

	@Test
	public void simulatedGpsReplaysTheSettingsSentencesToTheTestServer() throws Exception {
		// the reader thread of an earlier test leaves at its next line, and then disconnects,
		// which would stop the simulator
		Thread.sleep(1500);
		choose(4);
		Phone.waitFor(InfoDialog.class);
		Phone.press("OK");
		assertShows(3, "40.6264 22.9484 6.4 m 1.9 km/h 2007-10-15");
		assertTrue(GpsTrackLive.getSettings().isAlternateServer());
	}

	@Test
	public void readsAgainWhenTheLinkDrops() throws Exception {
		assumeTrue(ownFeed);
		choose(3);
		assertShows(6, fed);
		GpsReader gps = GpsTrackLive.gpsTracker;
		gps.restart(); // as the start of a track does: the new link stays open
		// Four seconds with the feed up must not count as a reconnect.
		Thread.sleep(4000);
		assertEquals(0, gps.reconnectCount);
		WinMobileGps.stop();
		// six reads of nothing, 300 ms apart, then 2 s before connecting again, refused
		for (int i = 0; i < 100 && gps.reconnectCount == 0; i++)
			Thread.sleep(100);
		assertTrue(gps.connectFailed);
		WinMobileGps.start();
		// Noted here, so that any new lines prove that reading has started again.
		long lines = gps.totalLines;
		for (int i = 0; i < 50 && gps.totalLines == lines; i++)
			Thread.sleep(100);
		// Exactly two reconnects: the one refused while the feed was down, and the one after it
		// came back.
		assertEquals(2, gps.reconnectCount);
		// More than five errors, matching the six empty reads described above.
		assertTrue(gps.readErrorCount > 5);
		assertTrue(gps.totalLines > lines);
	}
}
