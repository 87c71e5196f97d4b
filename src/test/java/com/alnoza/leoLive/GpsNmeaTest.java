/*
 * Feeds single NMEA lines to a GpsReader through receiveNmea and checks what it keeps: satellite
 * slots, active flags, fix, altitude, position, speed and line counters. Each test gets a fresh
 * reader that was restarted under source 5, so no reader thread competes with the lines the test
 * feeds in.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of GpsReader.receiveNmea. */
public class GpsNmeaTest {

	/**
	 * Its latitude 4641.4000 gives 46 + 41.4/60 = 46.69 degrees. Its speed of 27.0 knots gives 27
	 * × 1.852 = 50.004, shown as 50.0 km/h.
	 */
	private static final String RMC = "$GPRMC,120000.00,A,4641.4000,N,00749.9731,E,27.0,90.0,010203,,,A*54";

	private GpsReader gps;

	@Before
	public void reader() {
		Phone.start();
		Settings settings = GpsTrackLive.getSettings();
		int source = settings.getGpsSource();
		settings.setGpsSource(5); // restart() reads the settings and, for source 5, starts no thread
		gps = new GpsReader();
		gps.restart();
		// The saved source is put back once the reader has restarted, so the stored setting stays
		// as it was for other tests.
		settings.setGpsSource(source);
	}

	/** The checksum is not checked, only its '*'. */
	private static String gga(String satellitesUsed) {
		return "$GPGGA,120000.00,4641.4000,N,00749.9731,E,1," + satellitesUsed + ",0.9,1234.5,M,48.0,M,,*5C";
	}

	@Test
	public void gsvMessageNumberSelectsFourSlotsAndAMissingSnrClearsItsSlot() {
		// Slot 7's SNR is set first so that the test can show the GSV sentence clearing it.
		// Message 2 of 3 fills slots 4 to 7, and its fourth satellite, 22, ends with no SNR field.
		// Slot 3 stays untouched, with PRN 0.
		gps.getSatellites()[7].snr = 40;
		gps.receiveNmea("$GPGSV,3,2,09,14,15,080,41,17,33,250,32,19,55,170,31,22,12,020*5C");
		Satellite[] sats = gps.getSatellites();
		assertEquals(0, sats[3].prn);
		assertEquals(14, sats[4].prn);
		assertEquals(41, sats[4].snr);
		assertEquals(22, sats[7].prn);
		assertEquals(0, sats[7].snr);
	}

	@Test
	public void gsaMarksOnlyTheSatellitesItListsActive() {
		gps.receiveNmea("$GPGSV,1,1,03,03,62,045,39,06,41,120,30,09,25,200,36*4C");
		gps.receiveNmea("$GPGSA,A,3,06,09,,,,,,,,,,,1.7,0.9,1.4*37");
		// The first GSV sentence placed PRNs 03, 06 and 09 in slots 0 to 2. This second GSA
		// replaces the first, so only 03 stays active.
		gps.receiveNmea("$GPGSA,A,3,03,,,,,,,,,,,,1.7,0.9,1.4*3B");
		Satellite[] sats = gps.getSatellites();
		assertTrue(sats[0].active);
		assertFalse(sats[1].active);
		assertFalse(sats[2].active);
	}

	@Test
	public void ggaFixNeedsThreeSatellitesAndAltitudeFour() {
		// With 3 satellites the reader has a fix but no altitude. With 4 the altitude is set, and
		// with 2 the fix is lost while the count is still stored.
		gps.receiveNmea(gga("03"));
		assertTrue(gps.hasFix());
		assertNull(gps.getAltitude());
		gps.receiveNmea(gga("04"));
		assertEquals("1234.5", GpsTrackLive.formatDecimal(gps.getAltitude(), 1));
		gps.receiveNmea(gga("02"));
		assertFalse(gps.hasFix());
		assertEquals(2, gps.getSatellitesInUse());
	}

	@Test
	public void minutesWithThreeDecimalsGiveThePosition() {
		// 4807.038 N gives 48 + 7.038/60 = 48.1173. 01130.300 W gives 11 + 30.3/60 = 11.505, made
		// negative for west.
		gps.receiveNmea("$GPRMC,120000.00,A,4807.038,N,01130.300,W,0.0,0.0,010203,,,A*6A");
		assertEquals("48.1173", GpsTrackLive.formatDecimal(gps.getPosition().getLatitude(), 4));
		assertEquals("-11.5050", GpsTrackLive.formatDecimal(gps.getPosition().getLongitude(), 4));
	}

	@Test
	public void sentenceWithoutStarIsCountedButNotUsed() {
		gps.receiveNmea(RMC.substring(0, RMC.indexOf('*')));
		assertEquals(1, gps.linesRead);
		assertEquals(0, gps.validSentences);
		assertNull(gps.getPosition());
	}

	@Test
	public void cutSentenceIsNotValidAndKeepsTheSpeed() {
		gps.receiveNmea(RMC);
		// The cut RMC keeps its '*' but lacks most of its fields. It does not raise
		// validSentences, and the first RMC's speed and latitude remain.
		gps.receiveNmea("$GPRMC,120001.00,A,4641.5000,N,0074*00");
		assertEquals(1, gps.validSentences);
		assertEquals("50.0", GpsTrackLive.formatDecimal(gps.getSpeedKmh(), 1));
		assertEquals("46.6900", GpsTrackLive.formatDecimal(gps.getPosition().getLatitude(), 4));
	}
}
