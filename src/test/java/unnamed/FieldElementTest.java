/*
 * Checks FieldElement, a decimal number with a power-of-ten exponent (FieldElement(3281, -3)
 * prints "3.281"), against java.lang.Math and textbook formulas. The tests cover parsing and
 * printing, sine, cosine, atan2 and square roots to 1e-15, decimal formatting, the sun's position
 * through DateTime, SunMoonCalc and PolarPosition, and GeoPoint distances. The helpers convert
 * through Double strings, so the checks compare printed values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import com.alnoza.leoLive.GpsTrackLive;

public class FieldElementTest {

	private static double d(FieldElement x) {
		return Double.parseDouble(x.toString());
	}

	private static FieldElement f(double x) {
		// Goes through Double.toString, so 2.5 is parsed from "2.5".
		return FieldElement.parse(Double.toString(x), 10);
	}

	@Test
	public void parsesAndPrintsPlainDecimals() {
		assertEquals("-12.345", FieldElement.parse("-12.345", 10).toString());
		// Exponent notation is accepted and printed as a plain decimal.
		assertEquals("0.0015", FieldElement.parse("1.5E-3", 10).toString());
		assertEquals("3.281", new FieldElement(3281, -3).toString());
		assertEquals("1200", new FieldElement(12, 2).toString());
		assertEquals("0.00005", new FieldElement(5, -5).toString());
	}

	@Test(expected = NumberFormatException.class)
	public void parseRejectsText() {
		FieldElement.parse("NaN", 10);
	}

	@Test
	public void trigonometryAndRoots() {
		assertEquals(Math.sin(2.5), d(FieldElement.sin(f(2.5))), 1e-15);
		assertEquals(Math.cos(-7.5), d(FieldElement.cos(f(-7.5))), 1e-15);
		// The two atan2 cases fall in the second and fourth quadrants, which checks that the sign
		// handling is right.
		assertEquals(Math.atan2(1, -5), d(FieldElement.atan2(f(1), f(-5))), 1e-15);
		assertEquals(Math.atan2(-3, 0.5), d(FieldElement.atan2(f(-3), f(0.5))), 1e-15);
		assertEquals("1.414213562373095", FieldElement.sqrt(new FieldElement(2)).toString());
		assertEquals("0.02", FieldElement.sqrt(new FieldElement(4, -4)).toString());
	}

	@Test
	public void formatsNegativeWithDecimals() {
		assertEquals("-3.25", GpsTrackLive.formatDecimal(new FieldElement(-325, -2), 2));
	}

	/** Sun place at Thessaloniki, 2007-10-15 06:43 UTC, against the almanac's low-precision formulas. */
	@Test
	public void sunPathMatchesAlmanac() {
		double lat = 40.6264, lon = 22.9484;
		FieldElement time = new DateTime(2007, 10, 15, 6, 43, 0).toModifiedJulianDate();
		PolarPosition sun = SunMoonCalc.sunPosition(time).toEquatorial()
				.toHorizontal(new GeoPoint(f(lat), f(lon)), time);

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2007, Calendar.OCTOBER, 15, 6, 43, 0);
		// Milliseconds are turned into days and shifted to a Julian date (the Unix epoch is JD
		// 2440587.5), then counted from J2000.0.
		double n = c.getTimeInMillis() / 86400000.0 + 2440587.5 - 2451545.0;
		double g = Math.toRadians(357.528 + 0.9856003 * n);
		double lambda = Math.toRadians(280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double eps = Math.toRadians(23.439 - 4e-7 * n);
		double ra = Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda));
		double dec = Math.asin(Math.sin(eps) * Math.sin(lambda));
		// Hour angle: Greenwich sidereal time in hours times 15° per hour, plus the east
		// longitude, minus the right ascension.
		double h = Math.toRadians((18.697374558 + 24.06570982441908 * n) * 15 + lon) - ra;
		double phi = Math.toRadians(lat);
		double alt = Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h)));
		double az = Math.toDegrees(Math.atan2(-Math.sin(h), Math.tan(dec) * Math.cos(phi) - Math.sin(phi) * Math.cos(h)));

		// A one-degree tolerance, because the reference formulas are low precision.
		assertEquals(alt, sun.getElevation(), 1.0);
		// Both azimuths are brought into 0–360, so that, for example, -10 and 350 compare equal.
		assertEquals((az + 360) % 360, (sun.getAzimuth() + 360) % 360, 1.0);
	}

	@Test
	public void distanceMatchesHaversine() {
		double lat1 = 60, lon1 = 10, lat2 = 60.2, lon2 = 11;
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double s = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		double haversine = 2 * 6371000 * Math.asin(Math.sqrt(s));
		FieldElement m = new GeoPoint(f(lat1), f(lon1)).distanceTo(new GeoPoint(f(lat2), f(lon2)));
		// The points are about 60 km apart, so 0.3% allows about 180 m for a different earth
		// model.
		assertEquals(haversine, d(m), haversine * 0.003);
	}
}
