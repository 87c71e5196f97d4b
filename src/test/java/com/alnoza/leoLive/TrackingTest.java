/*
 * Drives one tracking session end to end, started from the main menu on a recorded flight file
 * against the local test server with the demo account. It then checks the compass drawing and a
 * track left unfinished. The tests run in name order and share static state: a1 records the
 * session id and track name that later tests use to filter server points and events, and the
 * stores written in a5 and a7 are read back. phone() swaps in the source, account and display
 * flags, and restore() puts the source and account back and saves them.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.*;

/** A session from the menu on tracking-flight.nmea; then the compass and an unfinished track. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingTest {
	static final String FLIGHT = "src/test/resources/tracking-flight.nmea";
	static int session, oldSource;
	static String track, oldUser, oldPass;

	/**
	 * Polls every 100 ms for up to the given number of seconds, then asserts once more, so a
	 * timeout fails the test instead of passing silently.
	 */
	static void waitUntil(Callable<Boolean> done, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	/** The session's points: session,seq,user,time,lat,lon,alt,speed,course,via. */
	static List<String[]> points() throws Exception {
		// Splits each server point of this session into the ten fields listed above; the comma
		// after the id keeps session 1 from matching session 12.
		return Phone.server().points().stream().filter(p -> p.startsWith(session + ",")).map(p -> p.split(",")).collect(Collectors.toList());
	}

	static boolean event(String text) throws Exception {
		// The trailing space likewise keeps session 1 from matching session 12.
		return Phone.server().events().stream().anyMatch(e -> e.contains("session " + session + " ") && e.contains(text));
	}

	/**
	 * Sends the keys 1, 2, 6 and 9 to the display; a2 uses this on the blank screen, once before
	 * Next and Stop are ignored and once before Next works again.
	 */
	static void keys1269() throws Exception {
		for (char k : "1269".toCharArray())
			MIDletBridge.getMIDletAccess(GpsTrackLive.getInstance()).getDisplayAccess().keyPressed(k);
		Thread.sleep(500); // queued
	}

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
		Phone.devices();
		Phone.server();
		System.setProperty("standin.nmea", FLIGHT);
		Settings s = GpsTrackLive.getSettings();
		oldSource = s.getGpsSource();
		oldUser = s.getUserName();
		oldPass = s.getUserPassword();
		s.setGpsSource(4);
		s.setUserName("demo");
		s.setUserPassword("demo");
		// The display flags are set before buildScreenList so that the screen cycle in a2 is built
		// from them.
		s.displayFlags = 0x1E;
		GpsTrackLive.buildScreenList();
	}

	@AfterClass
	public static void restore() {
		GpsTrackLive.restart();
		System.clearProperty("standin.nmea");
		GpsTrackLive.trackSender.lastPacket = null;
		Settings s = GpsTrackLive.getSettings();
		s.setGpsSource(oldSource);
		s.setUserName(oldUser);
		s.setUserPassword(oldPass);
		s.save();
	}

	@Test
	public void a1StartsFromTheMenuShowsTheFlightAndReconnects() throws Exception {
		GpsTrackLive.setScreen(GpsTrackLive.getMainScreen());
		GpsTrackLive.getMainScreen().setSelectedIndex(0, true);
		Phone.press("Select");
		Phone.waitFor(StartConfirmForm.class);
		Phone.press("Yes");
		assertTrue(Phone.waitFor(GpsScreen.class) instanceof GpsScreen);
		TrackSender t = GpsTrackLive.trackSender;
		t.sendInterval = 0; // each point goes out, two a packet
		session = PacketBuilder.sessionId;
		track = t.getTrackName();
		// Waits for the first login, logged by the server with the password masked, and for its
		// reply.
		waitUntil(() -> event("seq 1 @@op=login&user=demo&pass=*** -> 0:1001"), 5);
		waitUntil(() -> t.pointCount >= 3, 15);
		// The track started on the file's first fixes, whose latitude is shown as 45.86.
		assertEquals("45.86", GpsTrackLive.formatDecimal(GpsTrackLive.gpsTracker.getPosition().getLatitude(), 2));
		int before = t.pointCount;
		Phone.press("Reconnect GPS");
		// The reconnect is counted once, and points must keep coming after it.
		assertEquals(1, GpsTrackLive.gpsTracker.reconnectCount);
		waitUntil(() -> t.pointCount >= before + 2, 6); // recorded again
	}

	@Test
	public void a2NextCyclesTheScreensAndTheBlankOneLocks() throws Exception {
		GpsTrackLive.setScreen(GpsTrackLive.getTrackScreen());
		Phone.waitFor(GpsScreen.class);
		// Next walks the screens in order: status form, debug form, compass, blank lock screen,
		// then back to the track screen.
		Phone.press("Next");
		OptionsForm status = (OptionsForm) Phone.waitFor(OptionsForm.class);
		waitUntil(() -> status.getString(0).equals("Track: " + track), 3);
		String poor = status.getString(3);
		// The line at index 3 must change within five seconds, which shows the form refreshes.
		waitUntil(() -> !status.getString(3).equals(poor), 5); // refreshed
		Phone.press("Next");
		StatusForm debug = (StatusForm) Phone.waitFor(StatusForm.class);
		waitUntil(() -> ((StringItem) debug.get(0)).getText().contains("Reconnects: 1"), 3);
		Phone.press("Next");
		Phone.waitFor(CompassCanvas.class);
		Phone.press("Next");
		LockScreen blank = (LockScreen) Phone.waitFor(LockScreen.class);
		// After 1269, Next and Stop leave the blank screen shown; after 1269 again, Next moves on.
		keys1269();
		Phone.press("Next");
		Phone.press("Stop");
		Thread.sleep(500);
		assertSame(blank, Phone.current());
		keys1269();
		Phone.press("Next");
		assertTrue(Phone.waitFor(GpsScreen.class) instanceof GpsScreen);
	}

	@Test
	public void a3SendsTheFlightByEachSendMode() throws Exception {
		// Mode 3 is expected to arrive over tcp, as mode 1 does.
		String[] via = { "udp", "tcp", "http", "tcp" };
		for (int mode = 0; mode < 4; mode++) {
			GpsTrackLive.getSettings().sendMode = mode;
			int n = points().size();
			// Waits for more than two new points in the new mode before checking the via field of
			// the last one.
			waitUntil(() -> points().size() > n + 2, 12);
			assertEquals(via[mode], points().get(points().size() - 1)[9]);
		}
		GpsTrackLive.getSettings().sendMode = 0;
		// each point is a fix of the file (the height, or the last one held)
		List<String> fixes = new ArrayList<>();
		String alt = null;
		for (String s : Files.readAllLines(Paths.get(FLIGHT))) {
			String[] f = s.split(",");
			// A GGA line sets the altitude for the following RMC with its decimals dropped (1200.0
			// gives 1200); an RMC with status A makes a fix, with knots times 1.852 truncated to
			// km/h (10.0 knots gives 18) and the course rounded down to an even degree (91.7 gives
			// 90).
			if (f[0].equals("$GPGGA"))
				alt = f[9].replaceAll("\\..*", "");
			else if (f[2].equals("A"))
				fixes.add(deg(f[3], 2) + deg(f[5], 3) + new BigDecimal(f[7]).multiply(new BigDecimal("1.852")).intValue()
						+ "," + (int) Double.parseDouble(f[8]) / 2 * 2 + "," + alt);
		}
		String held = "";
		for (String[] p : points()) {
			String fix = p[4] + "," + p[5] + "," + p[7] + "," + p[8] + ",";
			// A point must either match a fix outright, or match its position, speed and course
			// while repeating the previous point's altitude, the height held by the filter.
			assertTrue(String.join(",", p), fixes.contains(fix + p[6]) || fixes.stream().anyMatch(f -> f.startsWith(fix)) && p[6].equals(held));
			held = p[6];
		}
		// Turning the net off must make the poller report failure within eight seconds, and
		// turning it on again must make it report connected.
		GpsTrackLive.getSettings().netActive = false; // the net icon's states
		waitUntil(() -> GpsTrackLive.positionPoller.failed, 8);
		GpsTrackLive.getSettings().netActive = true;
		waitUntil(() -> GpsTrackLive.positionPoller.connected, 8);
	}

	/** ddmm.mmmm as the server prints it from the packet. */
	static String deg(String s, int d) {
		// d is the number of degree digits: "4552.0000" with d = 2 gives 45 + 52/60 ≈ 45.8667.
		double v = Integer.parseInt(s.substring(0, d)) + Double.parseDouble(s.substring(d)) / 60;
		// The value is cut down to a multiple of 1/46603 and printed with six decimals and a
		// trailing comma, so fixes can be joined without extra separators.
		return String.format(Locale.ROOT, "%.6f,", (long) (v * 46603) / 46603.0);
	}

	@Test
	public void a4PacketsAreFlushedByCount() throws Exception {
		List<String[]> l = points(); // the first packet at once, then pointsPerPacket (2) points each
		// The first point stands alone; after it, points 1–2, 3–4 and so on must share a sequence
		// number that differs from the point before each pair.
		for (int i = 1; i + 1 < l.size(); i += 2)
			assertTrue(l.get(i)[1].equals(l.get(i + 1)[1]) && !l.get(i)[1].equals(l.get(i - 1)[1]));
	}

	@Test
	public void a5StopSendsTheEndAndOffersTheSubmit() throws Exception {
		GpsTrackLive.setScreen(GpsTrackLive.getTrackScreen());
		Phone.waitFor(GpsScreen.class);
		Phone.press("Stop");
		Phone.waitFor(ConfirmStopForm.class);
		Phone.press("Yes");
		assertTrue(Phone.waitFor(SubmitMenu.class) instanceof SubmitMenu);
		Phone.press("OK"); // 1.Submit: the track just stopped
		String answer = TracksTest.alert();
		assertTrue(answer, answer.startsWith("Track stored: "));
		waitUntil(() -> event("(demo) ended after "), 5);
		// A freshly read Settings shows the track as closed in storage.
		assertFalse(new Settings().trackOpen);
		int[] stored = TrackStore.getStoreInfo(track);
		// The test expects index 5 of the store info to equal the session id, and index 11 to be
		// at least the number of points the server received.
		assertEquals(session, stored[5]);
		assertTrue(stored[11] >= points().size());
	}

	@Test
	public void a6CompassPutsSatellitesSunAndMoonWhereTheyAre() throws Exception {
		GpsReader gps = GpsTrackLive.gpsTracker;
		GpsTrackLive.getSettings().setGpsSource(5); // no reader thread
		gps.restart();
		// heading 90; the sky, then satellites 7 (in use) east at 0, 30 south at 60 degrees
		gps.receiveNmea("$GPGGA,120000.00,4552.0000,N,00612.0000,E,1,08,0.9,1200.0,M,48.0,M,,*00");
		gps.receiveNmea("$GPRMC,120000.00,A,4552.0000,N,00612.0000,E,20.0,90.0,151209,,,A*00");
		PositionTracker sky = GpsTrackLive.getPositionTracker();
		// Waits up to seven seconds for the sun to be computed from the fix.
		waitUntil(() -> sky.getSun() != null, 7);
		PolarPosition sun = sky.getSun(), moon = sky.getMoon();
		Image img = paint();
		// Sun and moon are checked only when above the horizon, and the moon may show in any of
		// three colours.
		assertTrue(sun.getElevation() <= 0 || has(img, at(sun.getAzimuth(), sun.getElevation()), 0xFFFF00));
		int[] m = at(moon.getAzimuth(), moon.getElevation());
		assertTrue(moon.getElevation() <= 0 || has(img, m, 0xFFFFFF) || has(img, m, 0) || has(img, m, 0xFFFF00));
		gps.receiveNmea("$GPGSV,1,1,02,07,00,090,40,30,60,180,35*00");
		gps.receiveNmea("$GPGSA,A,3,07,,,,,,,,,,,,1.7,0.9,1.4*00");
		img = paint();
		// Satellite 7 is in use and satellite 30 is not, so they are drawn in different colours;
		// the mirror point at azimuth 0 must not show the second colour.
		assertTrue(has(img, at(90, 0), 0x00FFFF));
		assertTrue(has(img, at(180, 60), 0x008080));
		assertFalse(has(img, at(0, 60), 0x008080));
	}

	static Image paint() {
		CompassCanvas c = GpsTrackLive.getInfoScreen();
		// Paints into an offscreen image the size of the canvas so that its pixels can be read.
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(img.getGraphics());
		return img;
	}

	/** Where a body belongs on the dial turned to heading 90. */
	static int[] at(int az, int el) {
		CompassCanvas c = GpsTrackLive.getInfoScreen();
		// The dial's centre leaves out the bottom bar, and its radius is the smaller of the two
		// half-sizes.
		int cx = c.getWidth() / 2, cy = (c.getHeight() - GpsTrackLive.getSettings().bottomBarHeight) / 2;
		// The radius shrinks linearly from the rim at elevation 0 to the centre at 90, and
		// subtracting the heading of 90 puts azimuth 90 at the top; for example, az 180 and el 60
		// give a = 90° and r one third of the radius, to the right of centre.
		double r = Math.min(cx, cy) * (90 - el) / 90.0, a = Math.toRadians(az - 90);
		return new int[] { cx + (int) (r * Math.sin(a)), cy - (int) (r * Math.cos(a)) };
	}

	static boolean has(Image img, int[] p, int rgb) {
		int[] px = new int[49];
		// Reads a 7×7 box centred on p with its top clamped at row 0; alpha is masked off in the
		// comparison below.
		img.getRGB(px, 0, 7, p[0] - 3, Math.max(0, p[1] - 3), 7, 7);
		for (int c : px)
			if ((c & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	@Test
	public void a7AnUnfinishedTrackIsEndedAtTheNextStartOnlyOnSend() throws Exception {
		// A second track starts with the file source back on.
		GpsTrackLive.getSettings().setGpsSource(4);
		GpsTrackLive.setScreen(new TrackStartForm(GpsTrackLive.getMainScreen()));
		Phone.waitFor(GpsScreen.class);
		GpsTrackLive.trackSender.sendInterval = 0;
		session = PacketBuilder.sessionId;
		waitUntil(() -> GpsTrackLive.getSettings().lastSequence > 2, 12);
		GpsTrackLive.trackSender.stop(); // the phone goes off: no END
		GpsTrackLive.gpsTracker.shutdown();
		// Gives the stopped sender time to leave its loop before the stored Settings are read.
		Thread.sleep(2500);
		Settings record = new Settings();
		// The track is still open in storage, because no END was sent.
		assertTrue(record.trackOpen);
		int[] stored = TrackStore.getStoreInfo(record.trackName);
		for (String answer : new String[] { "Cancel", "Send" }) {
			// Each new GpsTrackLive finds the open track and asks about it, first with an alert
			// and then with EndTrackForm.
			new GpsTrackLive();
			assertTrue(Phone.current() instanceof Alert);
			Phone.press("OK");
			Phone.waitFor(EndTrackForm.class);
			Phone.press(answer);
			GpsTrackLive.positionPoller.stop(); // as Exit does
			Thread.sleep(1000);
			// Cancel keeps the track open so that the next start asks again, while Send closes it.
			assertEquals(answer.equals("Cancel"), new Settings().trackOpen); // asked again
		}
		waitUntil(() -> event("seq " + record.lastSequence + " (demo) ended"), 5);
		// Only Send ends the track, so the server must log exactly one end for this session,
		// carrying the stored last sequence.
		assertEquals(1, Phone.server().events().stream().filter(e -> e.contains("session " + session + " ") && e.contains(" ended ")).count());
		// The store info must equal the values read before the restarts.
		assertArrayEquals(stored, TrackStore.getStoreInfo(record.trackName)); // read back after the restart
	}
}
