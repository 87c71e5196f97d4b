/*
 * Drives the misc menu, the problem report and Exit through the emulated phone. It uses a silent
 * local server for the IP lookup's limit. The exit test restarts the MIDlet at its end so that
 * later tests find it running. settings, show, alert and pick come from SettingsKeptTest.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import unnamed.*;

public class MiscTest extends SettingsKeptTest {

	/**
	 * Shows a new misc menu, then picks the given line and waits for a screen of the given type.
	 */
	private static void misc(int line, Class type) throws InterruptedException {
		show(new MiscMenuForm(GpsTrackLive.getMainScreen()));
		pick(line, type);
	}

	@Test
	public void getServerIpStoresTheAddressTheServerGives() throws Exception {
		settings.primaryServer = "localhost";
		misc(2, Alert.class);
		assertEquals("Server IP is now 127.0.0.1", alert());
		assertEquals("127.0.0.1", new Settings().primaryServer);
	}

	@Test
	public void getServerIpGivesUpAfterItsLimit() throws Exception {
		ServerSocket silent = LoginTest.silent();
		try {
			// The lookup goes to a server that never answers, so it gives up once its limit of 3
			// is reached.
			settings.ipServerAddress = "127.0.0.1:" + silent.getLocalPort();
			settings.ipLookupLimit = 3; // as loginTimeout in LoginTest
			misc(2, Alert.class);
			assertEquals("The server did not answer, giving up", alert());
			assertEquals("127.0.0.1", settings.primaryServer);
		} finally {
			silent.close();
		}
	}

	@Test
	public void resetSettingsPutsTheDefaultsBack() throws Exception {
		settings.units = 1;
		settings.setUserName("pilot");
		settings.save();
		misc(4, ResetForm.class);
		Phone.press("Yes");
		assertEquals("Settings were reset.", alert());
		assertEquals("guest", settings.getUserName());
		Settings again = new Settings();
		assertEquals(0, again.units);
		assertEquals(0x1E, again.displayFlags);
		assertEquals("127.0.0.1", again.primaryServer);
	}

	@Test
	public void programInfoNamesTheAuthor() throws Exception {
		misc(5, MessageForm.class);
		assertTrue(((StringItem) ((MessageForm) Phone.current()).get(0)).getText().indexOf("GpsTrackLive developers") > 0);
	}

	@Test
	public void aProblemReportIsSentAndAnswered() throws Exception {
		settings.setUserName("demo");
		settings.setUserPassword("demo");
		show(new ProblemReportList(GpsTrackLive.getMainScreen()));
		pick(1, ProblemSendForm.class);
		Phone.press("Send");
		String answer = alert();
		// The report number varies, so only the shape of the answer is matched.
		assertTrue(answer, answer.matches("Problem report sent\\. Report \\d+ kept: problem 1 of demo.*"));
	}

	/** Exit from the main menu; the MIDlet is started again for the tests after. */
	@Test
	public void exitStopsTheGpsAndClosesTheLog() throws Exception {
		// Source 3 starts a reader thread, so there is something for Exit to stop.
		settings.setGpsSource(3);
		GpsReader gps = GpsTrackLive.getGpsTracker();
		gps.restart();
		assertTrue(gps.isRunning());
		MidpLogger log = GpsTrackLive.log;
		show(GpsTrackLive.getMainScreen());
		Phone.press("Exit");
		// Waits up to 5 s (100 × 50 ms) for the instance to go.
		for (int i = 0; i < 100 && GpsTrackLive.getInstance() != null; i++)
			Thread.sleep(50);
		assertNull(GpsTrackLive.getInstance());
		assertFalse(gps.isRunning());
		// Reading the record count of the closed log must throw RecordStoreNotOpenException.
		try {
			log.getRecordStore().getNumRecords();
			fail("the log is open");
		} catch (RecordStoreNotOpenException e) {
		}
		// a phone loads the classes again: no SMS manager, the exited one is closed
		Field sms = GpsTrackLive.class.getDeclaredField("smsManager");
		// The static SMS manager field is set to null by reflection, because the classes stay
		// loaded.
		sms.setAccessible(true);
		sms.set(null, null);
		Phone.start();
		// Phone.start launches the MIDlet only when no instance exists, which is now the case.
		assertTrue(Phone.waitFor(MainScreen.class) instanceof MainScreen);
	}
}
