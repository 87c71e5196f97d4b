/*
 * Runs one tracking session against the local test server with the guest account, whose login is
 * refused, and checks several rules on it in name order. Altitude spikes are dropped, the login is
 * resent on a timer up to a cap, and restarting TrackSender leaves a single run thread. A track
 * store with little space goes on in a part, and the computed moon position matches an almanac
 * formula. Static fields hold the settings that session() replaces so that restore() can put them
 * back.
 */
package com.alnoza.leoLive;

import static com.alnoza.leoLive.TrackingTest.waitUntil;
import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.util.*;

import standin.TrackingServer;
import unnamed.*;

/** Altitude filter, login resends, part stores, the moon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingRulesTest {
	static String oldUser, oldPass;
	static int oldSource;
	static TrackingServer server;

	/** A refused (guest) session at 1000 m, with five fixes at 3000 m in it. */
	@BeforeClass
	public static void session() throws Exception {
		Phone.start();
		Phone.devices();
		server = Phone.server();
		try (PrintWriter w = new PrintWriter("target/spike.nmea")) {
			// Twenty fix pairs one second apart at 46°e′ N, so the latitude rises 1/60 degree per
			// fix: e = 6 gives 46.1 and e = 10 gives about 46.1667, the stretch written at 3000 m
			// while every other fix is at 1000 m.
			for (int e = 0; e < 20; e++)
				w.printf("$GPGGA,1000%02d,46%02d.0000,N,00700.0000,E,1,08,0.9,%d,M,48,M,,*00%n$GPRMC,1000%02d,A,46%02d.0000,N,"
						+ "00700.0000,E,10.0,0.0,151209,,,A*00%n", e, e, e >= 6 && e <= 10 ? 3000 : 1000, e, e);
		}
		System.setProperty("standin.nmea", "target/spike.nmea");
		Settings s = GpsTrackLive.getSettings();
		oldUser = s.getUserName();
		oldPass = s.getUserPassword();
		oldSource = s.getGpsSource();
		s.setUserName("guest");
		s.setUserPassword("guest");
		// Source 4, together with the property set above, feeds the fixes just written.
		s.setGpsSource(4);
		GpsTrackLive.setScreen(new TrackStartForm(GpsTrackLive.getMainScreen()));
		// Waits for the tracking screen, so the session is running before the first test.
		Phone.waitFor(GpsScreen.class);
	}

	@AfterClass
	public static void restore() {
		System.clearProperty("standin.nmea");
		GpsTrackLive.trackSender.lastPacket = null;
		Settings s = GpsTrackLive.getSettings();
		s.setUserName(oldUser);
		s.setUserPassword(oldPass);
		s.setGpsSource(oldSource);
	}

	static double lat(String p) {
		return Double.parseDouble(p.split(",")[4]);
	}

	@Test
	public void a1AnImplausibleClimbKeepsTheLastHeight() throws Exception {
		String session = PacketBuilder.sessionId + ",";
		// A latitude above 46.18 means e ≥ 11, a fix after the spike, so every spike fix has been
		// sent by then; waits up to 30 seconds.
		waitUntil(() -> server.points().stream().anyMatch(p -> p.startsWith(session) && lat(p) > 46.18), 30);
		boolean inSpike = false;
		for (String p : server.points())
			if (p.startsWith(session)) {
				// Field 6 is the altitude: even fixes written at 3000 m must carry the last
				// plausible 1000.
				assertEquals(p, "1000", p.split(",")[6]);
				// At least one checked point must come from inside the spike, or the check above
				// would prove nothing.
				inSpike |= lat(p) > 46.09 && lat(p) < 46.17;
			}
		assertTrue(inSpike);
	}

	static void sinceLogin(int ms) throws Exception {
		// Sets the private login timer of the running TrackSender by reflection, so the test need
		// not wait two minutes.
		Field f = TrackSender.class.getDeclaredField("timeSinceLogin");
		f.setAccessible(true);
		f.setInt(GpsTrackLive.trackSender, ms);
	}

	@Test
	public void a2LoginIsResentAfter120SecondsUpToSevenTimes() throws Exception {
		PositionPoller poller = GpsTrackLive.positionPoller;
		// The guest login is refused, so the poller stays logged out and keeps resending.
		assertFalse(poller.loggedIn);
		// 119 s is just under the 120-second mark, so the resend must come within six seconds.
		sinceLogin(119000);
		waitUntil(() -> poller.loginResends == 1, 6);
		// Setting the timer back to 100 s must not bring another resend within 4.5 seconds.
		sinceLogin(100000);
		Thread.sleep(4500);
		assertEquals(1, poller.loginResends);
		// At seven resends, even a very long time since login adds no more.
		poller.loginResends = 7;
		sinceLogin(10000000);
		Thread.sleep(4500);
		assertEquals(7, poller.loginResends);
		// Restarts the application so that the changed resend count and timer do not carry into
		// the next test.
		GpsTrackLive.restart();
	}

	@Test
	public void a3ATrackStartedAgainInTheSleepHasOneSender() throws Exception {
		TrackSender sender = GpsTrackLive.trackSender;
		sender.start();
		sender.stop();
		sender.start();
		Thread.sleep(2500); // the first one's sleep is over
		// Counts the live threads with TrackSender.run on their stack; a loop left running from
		// the first start would make the count 2.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().equals(TrackSender.class.getName()) && f.getMethodName().equals("run"))).count());
		GpsTrackLive.restart();
	}

	@Test
	public void b2AFullStoreGoesOnInAPart() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager rms = emulator.getRecordStoreManager();
		// Every store now reports only 2000 bytes free, so the track store has to go on in a new
		// part.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 2000; // below five blocks
			}
		});
		try {
			TrackStore t = new TrackStore("parts");
			t.open();
			// Adds 160 points at times 1000, 1002, up to 1318.
			for (int i = 0; i < 160; i++)
				t.addPoint(1000 + 2 * i, new FieldElement(7), new FieldElement(46), (short) 500);
			t.close();
			int[] info = TrackStore.getStoreInfo("parts");
			// The expected values include 160 for the 160 points added, and 318, the difference
			// between the last time 1318 and the first time 1000.
			assertArrayEquals(new int[] { 1, 160, 160, 318 }, new int[] { info[10], info[9], info[11], info[4] });
		} finally {
			// Puts the emulator's own manager back so that later tests use normal stores.
			emulator.setRecordStoreManager(rms);
		}
	}

	/** The almanac's low-precision moon (main terms) at 40.6264 N 22.9484 E, 2009-12-15 12:00 UTC. */
	@Test
	public void b3MoonPathMatchesAlmanac() {
		FieldElement time = new DateTime(2009, 12, 15, 12, 0, 0).toModifiedJulianDate();
		PolarPosition moon = SunMoonCalc.moonPosition(time).toEquatorial()
				.toHorizontal(new GeoPoint(FieldElement.parse("40.6264", 10), FieldElement.parse("22.9484", 10)), time);
		double n = 3636.0, t = n / 36525; // days since J2000.0
		// Ecliptic longitude l and latitude b come from the main periodic terms and are converted
		// to radians.
		double l = Math.toRadians(218.32 + 481267.881 * t + 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
				+ 0.66 * sin(235.7 + 890534.22 * t)), b = Math.toRadians(5.13 * sin(93.3 + 483202.02 * t));
		double e = Math.toRadians(23.4375), phi = Math.toRadians(40.6264);
		// Rotating by the tilt e turns l and b into right ascension and declination.
		double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l));
		double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l));
		// The sidereal angle at 22.9484° east, minus the right ascension, gives the hour angle h.
		double h = Math.toRadians((18.697374558 + 24.06570982441908 * n) * 15 + 22.9484) - ra;
		double alt = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
		// atan2 of −sin h gives the azimuth counted from north toward east.
		double az = Math.atan2(-Math.sin(h), Math.tan(dec) * Math.cos(phi) - Math.sin(phi) * Math.cos(h));
		// Both values must agree within one degree; the azimuths are wrapped to 0–360 first so
		// that −10 and 350 count as equal.
		assertEquals(Math.toDegrees(alt), moon.getElevation(), 1.0);
		assertEquals((Math.toDegrees(az) + 360) % 360, (moon.getAzimuth() + 360) % 360, 1.0);
	}

	static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}
}
