/*
 * Holds a latitude and longitude in degrees as FieldElement values and derives three results from
 * them: a two-line degrees-and-minutes text, a query fragment with four decimals, and an
 * approximate distance in metres. The text output works on whole arcminutes, got by rounding
 * degrees times 60. The hemisphere comes from the sign of that rounded value.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

public final class GeoPoint {
    private FieldElement latitude;
    private FieldElement longitude;

	public GeoPoint(FieldElement latitude, FieldElement longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Latitude in whole arcminutes, rounded (degrees * 60).
	 */
	private int latArcminutes() {
		FieldElement arcsec = latitude.multiply(60L);
		FieldElement mod = FieldElement.round(arcsec);
		long arcminutes = mod.toLong();
		return (int) arcminutes;
	}

	/**
	 * Same rounding as for latitude: degrees times 60, rounded, then cast to int.
	 */
	private int lonArcminutes() {
		FieldElement arcsec = longitude.multiply(60L);
		FieldElement mod = FieldElement.round(arcsec);
		long arcminutes = mod.toLong();
		return (int) arcminutes;
	}

	public final FieldElement getLatitude() {
		return latitude;
	}

	public final FieldElement getLongitude() {
		return longitude;
	}

	/**
	 * Prepends '0' characters until the text of value is at least minWidth long; pad(7, 3) gives
	 * "007", and pad(1234, 3) leaves "1234" unchanged.
	 */
	public static String pad(int value, int minWidth) {
		String s = String.valueOf(value);
		for (int length = s.length(); length < minWidth; length++) {
			s = new StringBuffer(String.valueOf('0')).append(s).toString();
		}
		return s;
	}

	/**
	 * Degrees are the absolute value of arcminutes / 60 by integer division, and minutes are the
	 * absolute value modulo 60. So a latitude of -0.25 rounds to -15 arcminutes and prints 0
	 * degrees, 15', South. A newline separates the latitude line from the longitude line.
	 */
	public final String toString() {
		StringBuffer buffer;
		String s;
		buffer = new StringBuffer(String.valueOf(Math.abs(latArcminutes() / 60)));
		s = new StringBuffer(String.valueOf(buffer.append("\ufffd ") .append(Math.abs(latArcminutes()) % 60) .append("' ") .append(latArcminutes() >= 0 ? "North" : "South") )).toString() +"\n";
		buffer = new StringBuffer(String.valueOf(Math.abs(lonArcminutes() / 60)));
		return new StringBuffer(String.valueOf(s)).append(buffer.append("\ufffd ") .append(
				Math.abs(lonArcminutes()) % 60).append("' ") .append(lonArcminutes() >= 0 ? "East" : "West") ).toString();
	}

	/**
	 * Each coordinate gets four decimal places, joined as lat=...,lon=... with a comma.
	 */
	public final String toQueryString() {
		return "lat=" + GpsTrackLive.formatDecimal(latitude, 4) + ",lon=" + GpsTrackLive.formatDecimal(longitude, 4);
	}

	/**
	 * Flat approximation: each difference is turned into metres and passed through floor, and the
	 * result is the square root of the sum of squares. The cosine uses this point's latitude, not
	 * the other point's. On the equator, a longitude difference of 0.001 degrees gives 111.111,
	 * floored to 111 metres.
	 */
	public final FieldElement distanceTo(GeoPoint other) {
		// Both differences are scaled at about 111111 metres per degree, the longitude one by the
		// cosine of the latitude as well.
		FieldElement lonMeters = FieldElement.floor(longitude.subtract(other.longitude).multiply(111111L).multiply(FieldElement.cos(FieldElement.toRadians(
				latitude))));
		FieldElement latMeters = FieldElement.floor(latitude.subtract(other.latitude).multiply(111111L) );
		return FieldElement.sqrt(lonMeters.multiply(lonMeters).add(latMeters.multiply(latMeters)));
	}
}
