/*
 * Exercises the SMS setup form, the per-receiver SMS schedules that a track starts, the text and
 * binary messages SmsRunner builds, the limit on failed sends and the failure count of SmsManager.
 * Sent messages are read back from an outbox file whose path a system property gives before each
 * test. Each line of that file is tab-separated, with the number in field 1 and the text from
 * field 2 on. The tests change the shared Settings and put them back in finally blocks.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.SmsSetupForm;

/** SMS setup, test SMS, position SMS and the sender, read back from the stand-in's outbox. */
public class SmsTest {
	private static final File OUTBOX = new File("target/sms-test-outbox.txt");
	private Settings settings;

	@Before
	public void phone() {
		Phone.start();
		settings = GpsTrackLive.getSettings();
		System.setProperty("standin.sms.outbox", OUTBOX.getPath());
		// The outbox is deleted before each test so that sent() sees only this test's messages.
		OUTBOX.delete();
	}

	/** The last text sent to to, waiting up to five seconds for one; null if none. */
	private static String sent(String to) throws Exception {
		String text = null;
		// Polls up to 50 times, 100 ms apart, and a later matching line overwrites an earlier one,
		// so the last message to that number is returned; the split limit of 3 keeps any tabs
		// inside the text.
		for (int i = 0; i < 50 && text == null; i++, Thread.sleep(100))
			if (OUTBOX.exists())
				for (String line : Files.readAllLines(OUTBOX.toPath()))
					if (line.split("\t")[1].equals(to))
						text = line.split("\t", 3)[2];
		return text;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
	 * scheduling a no-op shows whether the runner's timer was stopped; on a live timer it leaves a
	 * 60-second no-op queued.
	 */
	private static boolean cancelled(SmsSchedule runner) {
		try {
			SmsSchedule.getTimer(runner).schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void theSetupIsStoredAndTheTestSmsGoesOut() throws Exception {
		Displayable back = Phone.current();
		String phone1 = settings.phone1, phone2 = settings.phone2;
		int[] kept = { settings.interval1Minutes, settings.format1, settings.interval2Minutes, settings.format2 };
		SmsSetupForm form = new SmsSetupForm(back);
		GpsTrackLive.setScreen(form);
		Phone.waitFor(SmsSetupForm.class);
		((TextField) form.get(1)).setString("+3011");
		((TextField) form.get(2)).setString("5");
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		((TextField) form.get(4)).setString("+3012");
		((TextField) form.get(5)).setString(""); // no number: 0, no SMS
		try {
			Phone.press("Send SMS to #1");
			assertEquals("SMS send OK", ((Alert) Phone.waitFor(Alert.class)).getString());
			assertEquals("Leonardo Live Test SMS", sent("+3011"));
			Settings again = new Settings();
			// The empty second interval field is stored as 0.
			assertEquals("+3011 5 1 +3012 0 0", again.phone1 + " " + again.interval1Minutes + " "
					+ again.format1 + " " + again.phone2 + " " + again.interval2Minutes + " " + again.format2);
		} finally {
			settings.phone1 = phone1;
			settings.phone2 = phone2;
			settings.interval1Minutes = kept[0];
			settings.format1 = kept[1];
			settings.interval2Minutes = kept[2];
			settings.format2 = kept[3];
			settings.saveSmsConf();
			GpsTrackLive.setScreen(back);
		}
	}

	@Test
	public void aTrackRunsTheSmsOfReceiversWithAnIntervalOnlyAndStopsThem() throws Exception {
		int interval1 = settings.interval1Minutes;
		// Receiver 1 gets interval 0 and receiver 2 gets interval 1, so only queue2 should be
		// created.
		settings.interval1Minutes = 0;
		settings.phone2 = "+3022";
		settings.interval2Minutes = 1;
		TrackSender track = new TrackSender();
		try {
			track.start();
			// Waits up to five seconds, because queue2 may be set only after start returns.
			for (int i = 0; i < 50 && field(track, "queue2") == null; i++)
				Thread.sleep(100);
			assertNull(field(track, "queue1")); // interval 0
			SmsSchedule runner = (SmsSchedule) field(track, "queue2");
			track.stop();
			assertTrue(cancelled(runner));
		} finally {
			track.stop();
			settings.interval1Minutes = interval1;
			settings.interval2Minutes = 0;
			settings.trackOpen = false;
			settings.save();
			// openRecordStore with false throws when the store does not exist, so this also checks
			// that the track created its store before that store is deleted.
			RecordStore.openRecordStore(track.getTrackName(), false).closeRecordStore();
			RecordStore.deleteRecordStore(track.getTrackName());
		}
	}

	@Test
	public void simpleTextCarriesTheGpsStatusText() throws Exception {
		GpsReader saved = GpsTrackLive.gpsTracker;
		int source = settings.getGpsSource(), units = settings.units;
		settings.units = 0;
		GpsReader gps = GpsTrackLive.gpsTracker = new GpsReader();
		settings.setGpsSource(3); // Simulated GPS
		SmsSchedule runner = new SmsSchedule("+3031", 1, 0);
		try {
			// The schedule's own timer is stopped first so that only the direct run below sends;
			// the loop then waits up to five seconds for both a position and an altitude.
			runner.stop();
			gps.restart();
			for (int i = 0; i < 50 && (gps.getPosition() == null || gps.getAltitude() == null); i++)
				Thread.sleep(100);
			// Runs one send on this thread, with no timer involved.
			new SmsRunner(runner).run();
			String text = sent("+3031");
			assertTrue(text, text.matches("\\d+:\\d\\d:\\d\\d GMT, lat:40.6264, lon:22.9484, 6 m, 1 km/h"));
		} finally {
			gps.shutdown();
			settings.setGpsSource(source);
			settings.units = units;
			GpsTrackLive.gpsTracker = saved;
		}
	}

	@Test
	public void binaryCarriesTheLastLivePacketMarked() throws Exception {
		TrackSender track = GpsTrackLive.getTrackSender();
		SmsSchedule runner = new SmsSchedule("+3041", 1, 1);
		runner.stop();
		try {
			new SmsRunner(runner).run(); // no live packet yet: nothing to send
			track.lastPacket = new byte[] { 0x07, 0x12, (byte) 0xAB };
			new SmsRunner(runner).run();
			// bit 3 set and the low three bits capped at 4, in the live packet itself
			assertEquals("#hex10C12AB", sent("+3041"));
			// 0x07 has low bits 7, which are capped to 4 to give 0x04, and bit 3 (0x08) makes it
			// 0x0C; the change is written into lastPacket itself.
			assertEquals(0x0C, track.lastPacket[0]);
			// A single outbox line shows that the first run, made without a packet, wrote nothing.
			assertEquals(1, Files.readAllLines(OUTBOX.toPath()).size());
		} finally {
			track.lastPacket = null;
		}
	}

	@Test
	public void theRunnerGivesUpAfterThirtyFailedSends() throws Exception {
		assertTrue(GpsTrackLive.sendSms("+3050", "up")); // the manager starts while SMS is active
		SmsSchedule runner = new SmsSchedule("+3051", 1, 1);
		SmsRunner task = new SmsRunner(runner);
		GpsTrackLive.getTrackSender().lastPacket = new byte[] { 1 };
		// With SMS inactive, every send below fails.
		settings.smsActive = false;
		try {
			// Thirty failed runs leave the timer live; the 31st run cancels it.
			for (int i = 0; i < 30; i++)
				task.run();
			assertFalse(cancelled(runner));
			task.run();
			assertTrue(cancelled(runner));
		} finally {
			runner.stop();
			settings.smsActive = true;
			GpsTrackLive.getTrackSender().lastPacket = null;
		}
	}

	@Test(timeout = 5000)
	public void aSenderClosedRightAwayEnds() {
		// The 5-second timeout fails the test if close does not return for a manager that was
		// given no work.
		new SmsManager().close();
	}

	@Test
	public void theSenderCountsAFailedSendAndGoesOn() throws Exception {
		SmsManager sender = new SmsManager();
		try {
			// queueSms accepts the empty number; that send fails and is counted, yet the next
			// message still goes out.
			assertTrue(sender.queueSms("", "lost"));
			assertTrue(sender.queueSms("+3061", "next"));
			assertEquals("next", sent("+3061"));
			// Exactly one failure is counted: the send to the empty number.
			assertEquals(1, field(sender, "failedCount"));
		} finally {
			sender.close();
		}
	}
}
