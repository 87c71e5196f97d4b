/*
 * Turns one binary track record into the output chosen by a log format number: the raw bytes,
 * comma-separated coordinates, a GPX track point, a B record, or a compact delta stream. Every
 * format except 1 decodes the record into the fields through parse() before formatting, so those
 * fields are only valid after parse has run. The previous* fields carry the last point from one
 * call to the next and are used only by format 9, so one instance has to see the points of a log
 * in order.
 */
package com.alnoza.leoLive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.FieldElement;
import unnamed.GeoPoint;

public final class GpsPoint
{
	/**
	 * State of the last point written in format 9; a previousTime of zero means nothing has been
	 * written yet, which forces a full record.
	 */
	private int    previousTime;
	private int    previousLatitude;
	private int    previousLongitude;
	private int    previousElevation;
	public  int    time;
	private int    latitude;
	private int    longitude;
	private int    elevation;
	/** GPX times are UTC, whatever the phone's time zone. */
	private static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	
	/**
	 * Decodes big-endian fields: a 32-bit time from bytes 0-3, then longitude before latitude as
	 * 24-bit values, then a 16-bit elevation. The array needs at least 12 bytes, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public final void parse(byte data[])
	{
		this.time      =  (int)data[0] << 24 & 0xFF000000;
		this.time      |= data[1] << 16      & 0x00FF0000;
		this.time      |= data[2] << 8       & 0x0000FF00;
		this.time      |= data[3]            & 0x000000FF;
		this.longitude =  data[4] << 16      & 0x00FF0000;
		this.longitude |= data[5] << 8       & 0x0000FF00;
		this.longitude |= data[6]            & 0x000000FF;
		// Sign-extends the 24-bit value: bytes FF FF FE give 0x00FFFFFE, which has bit 23 set, so
		// the top byte is filled and the result is -2.
		this.longitude |= (this.longitude & 0x800000) != 0 ? 0xFF000000 : 0;
		this.latitude  =  data[7] << 16      & 0x00FF0000;
		this.latitude  |= data[8] << 8       & 0x0000FF00;
		this.latitude  |= data[9]            & 0x000000FF;
		this.latitude  |= (this.latitude  & 0x800000) != 0 ? 0xFF000000: 0;
		// Elevation is not sign-extended, so it always lies in 0..65535.
		this.elevation =  data[10] << 8      & 0x0000FF00;
		this.elevation |= data[11]           & 0x000000FF;
	}
  
	public final void write(int logFormat, byte[] data, DataOutputStream output) throws IOException
	{
		// Are we logging raw data? If so, grab the data, write it out,
		// and leave
		if (logFormat == 1)
		{
			// Format 1 writes the bytes as received without parsing, so the fields keep the values
			// of the last parsed record.
			output.write(data);
			
			return;
		}
      
		// Parse the trackpoint so that we have it in a more readily usable format.
		this.parse(data);
      
		// What are we logging?
		switch (logFormat)
		{
			case 4: // latitude,longitude,elevation
				// Coordinates are divided by 46603 as FieldElement values and printed as their
				// toString text; this format applies no truncation.
				output.write(new FieldElement(this.latitude).divide(46603L).toString().getBytes());
				output.write(",".getBytes());
				output.write(new FieldElement(this.longitude).divide(46603L).toString().getBytes());
				output.write(",".getBytes());
				output.write(Integer.toString(this.elevation).getBytes());
				output.write("\r\n".getBytes());
				break;
        
			case 2: // longitude,latitude,elevation with shortened coordinates
				String lngText = new FieldElement(this.longitude).divide(46603L).toString();
				String latText = new FieldElement(this.latitude).divide(46603L).toString();
				// Text of 11 or more characters is cut to its first 10, so a value printed as
				// 12.34567891 keeps only 12.3456789.
				if (lngText.length() >= 11) lngText = lngText.substring(0, 10);
				if (latText.length() >= 11) latText = latText.substring(0, 10);
	
				output.write(new StringBuffer()
					.append(lngText).append(",")
					.append(latText).append(",")
					.append(Integer.toString(this.elevation)).append("\r\n")
					.toString().getBytes());
				break;
        
			case 3: // GPX track point
				latText = new FieldElement(this.latitude).divide(46603L).toString();
				lngText = new FieldElement(this.longitude).divide(46603L).toString();
				if (latText.length() >= 11) latText = latText.substring(0, 10);
				if (lngText.length() >= 11) lngText = lngText.substring(0, 10);
				String trackPoint = new StringBuffer().append("<trkpt lat=\"")
					.append(latText).append("\" lon=\"")
					.append(lngText).append("\">\r\n<ele>")
					.toString();
				trackPoint = new StringBuffer().append(trackPoint)
					.append(Integer.toString(this.elevation) + ".0").append("</ele>\r\n<time>")
					.toString();
				// time holds seconds, so it is widened to long before the multiply by 1000 to
				// avoid int overflow; the static calendar is shared by all instances and is reset
				// here for each point.
				utcCalendar.setTime(new Date(this.time * 1000L));
				// Calendar field 2 is the month counted from zero, hence the +1; fields 1, 5, 11,
				// 12 and 13 are year, day of month, hour of day, minute and second.
				trackPoint = new StringBuffer().append(trackPoint)
					.append(Integer.toString(utcCalendar.get(1)))
					.append("-").append(GpsTrackLive.pad2(utcCalendar.get(2) + 1))
					.append("-").append(GpsTrackLive.pad2(utcCalendar.get(5)))
					.append("T").append(GpsTrackLive.pad2(utcCalendar.get(11)))
					.append(":").append(GpsTrackLive.pad2(utcCalendar.get(12)))
					.append(":").append(GpsTrackLive.pad2(utcCalendar.get(13)))
					.append("Z").toString();
				output.write(new StringBuffer().append(trackPoint).append("</time>\r\n</trkpt>\r\n").toString().getBytes());
				break;
              
			case 7: // B record: time, latitude, longitude, altitude
				// Only the time of day is kept: time 3725 gives hours 1, minutes 2 and seconds 5,
				// so the prefix becomes B010205.
				int secondsOfDay = this.time % 86400;
				int hours        = secondsOfDay / 3600;
				int minutes      = secondsOfDay % 3600 / 60;
				int seconds      = secondsOfDay % 60;
				String nmeaTimeStamp = "B";
				if (hours < 10) nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append(Integer.toString(hours)).toString();
				if (minutes < 10) nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append(String.valueOf(minutes)).toString();
				if (seconds < 10) nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append(String.valueOf(seconds)).toString();
				FieldElement lat = new FieldElement(this.latitude).divide(46603L);
				FieldElement lng = new FieldElement(this.longitude).divide(46603L);
				// Whole degrees truncated towards zero, then minutes and thousandths of a minute
				FieldElement latDegrees = lat.lessThan(0L) ? FieldElement.ceil(lat) : FieldElement.floor(lat);
				// Example: latitude -12.5 gives degrees ceil(-12.5) = -12 and minutes |(-0.5) *
				// 60| = 30, so the parts are degrees 12, minutes 30, thousandths 0 and hemisphere
				// S.
				FieldElement latMinutes = FieldElement.abs(lat.subtract(latDegrees).multiply(60L));
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp)
					.append(GeoPoint.pad((int)FieldElement.abs(latDegrees).toLong(), 2))
					.append(GeoPoint.pad((int)FieldElement.floor(latMinutes).toLong(), 2))
					.append(GeoPoint.pad((int)FieldElement.floor(latMinutes.subtract(FieldElement.floor(latMinutes)).multiply(1000L)).toLong(), 3))
					.append(lat.lessThan(0L) ? "S" : "N").toString();
				FieldElement lngDegrees = lng.lessThan(0L) ? FieldElement.ceil(lng) : FieldElement.floor(lng);
				FieldElement lngMinutes = FieldElement.abs(lng.subtract(lngDegrees).multiply(60L));
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp)
					.append(GeoPoint.pad((int)FieldElement.abs(lngDegrees).toLong(), 3))
					.append(GeoPoint.pad((int)FieldElement.floor(lngMinutes).toLong(), 2))
					.append(GeoPoint.pad((int)FieldElement.floor(lngMinutes.subtract(FieldElement.floor(lngMinutes)).multiply(1000L)).toLong(), 3))
					.append(lng.lessThan(0L) ? "W" : "E").toString();
				// Elevation is zero-padded to at least four digits: 87 becomes 0087, while 10000
				// or more prints at its full width.
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("A").append("000000").toString();
				if (this.elevation < 1000) nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				if (this.elevation < 100)  nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				if (this.elevation < 10)   nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append("0").toString();
				nmeaTimeStamp = new StringBuffer().append(nmeaTimeStamp).append(Integer.toString(this.elevation)).toString();
				output.write(new StringBuffer().append(nmeaTimeStamp).append("\r\n").toString().getBytes());
				break;
        
			case 9: // raw records, with short delta records where the change is small
				if (this.previousTime != 0) {
					int timeDelta = this.time - this.previousTime;
					int eleDelta  = this.elevation - this.previousElevation;
					int latDelta  = this.latitude  - this.previousLatitude;
					int lngDelta  = this.longitude - this.previousLongitude;
					// A full record is written when any change is too large for the delta fields:
					// 3 bits of time, a sign plus 6 bits of elevation, a sign plus 9 bits of
					// longitude, and a sign plus 10 bits of latitude.
					if ((timeDelta >= 8) || (Math.abs(eleDelta) >= 64) || (Math.abs(latDelta) >= 1024) || (Math.abs(lngDelta) >= 512)) {
						output.write(data);
					} else {
						data = new byte[4];
						data[0] = 0;
						data[1] = 0;
						data[2] = 0;
						data[3] = 0;
						// Sets bit 0x80 on a delta record. Example: time 2, elevation -3,
						// longitude 40 and latitude 300 give the bytes A8 61 41 2C.
						data[0] = (byte)(data[0] | 0x80);
						data[0] = (byte)(data[0] | (byte)((timeDelta << 4) & 0x70));
						if (eleDelta < 0) data[0] = (byte)(data[0] | 0x8);
						data[0] = (byte)(data[0] | (byte)((Math.abs(eleDelta) >> 3) & 0x7));
						data[1] = (byte)(data[1] | (byte)((Math.abs(eleDelta) << 5) & 0xE0));
						if (lngDelta < 0) data[1] = (byte)(data[1] | 0x10);
						// The longitude magnitude is split across two bytes: its top 4 bits end
						// byte 1 and its low 5 bits begin byte 2.
						data[1] = (byte)(data[1] | (byte)((Math.abs(lngDelta) >> 5) & 0xF));
						data[2] = (byte)(data[2] | (byte)((Math.abs(lngDelta) << 3) & 0xF8));
						if (latDelta < 0) data[2] = (byte)(data[2] | 0x4);
						// The latitude magnitude's top 2 bits end byte 2, and its low 8 bits fill
						// byte 3.
						data[2] = (byte)(data[2] | (byte)((Math.abs(latDelta) >> 8) & 0x3));
						data[3] = (byte)(data[3] | (byte)(Math.abs(latDelta) & 0xFF));
						output.write(data);
					}
				} else {
					output.write(data);
				}
				// The reference point advances after every record, full or delta, so each delta is
				// measured from the point just before it.
				this.previousTime      = this.time;
				this.previousLatitude  = this.latitude;
				this.previousLongitude = this.longitude;
				this.previousElevation = this.elevation;
				break;
		}
	}
}
