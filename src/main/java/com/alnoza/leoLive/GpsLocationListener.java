/*
 * Receives position fixes and provider state changes from the provider held by a GpsReader and
 * copies them into that reader's fields. The constructor starts a thread whose only job is to
 * register this object as the provider's listener; after that the provider calls onFix and
 * onState. A fix that carries NMEA text is forwarded to the tracker sentence by sentence. A fix
 * without it, or any fix while paused, is decoded from its coordinates into date, time, course,
 * altitude, speed and position.
 */
package com.alnoza.leoLive;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.GpsFix;
import unnamed.LocationListener;
import unnamed.QualifiedCoordinates;
import unnamed.ShortMultiMap;

public final class GpsLocationListener implements LocationListener, Runnable {

	/**
	 * Static, so every instance shares it, and each constructor reassigns it. onFix forces it to
	 * GMT before every use, so the zone picked in the constructor does not reach the stored date
	 * fields.
	 */
	private static Calendar cal;
	private static TimeZone gmtTz, localTz;
	private Thread thread;
	private GpsReader gpsState;
	private int locationUpdateCount;
	private String extraInfo = "";
	
	public boolean hasExtraInfo = false;
	
	public GpsLocationListener(GpsReader s) {

		cal = Calendar.getInstance();
		gmtTz = TimeZone.getTimeZone("GMT");
		localTz = TimeZone.getDefault();

		if (GpsTrackLive.stopped) {
			cal.setTimeZone(gmtTz);
		} else {
			cal.setTimeZone(localTz);
		}
		
		gpsState = s;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		locationUpdateCount = 0;
		GpsTrackLive.log((byte) 6, "GpsLocationListener: will start ");
		// Registration happens on the thread started by the constructor, not on the caller's
		// thread.
		gpsState.provider.setListener(this, 1, -1, -1);
		GpsTrackLive.log((byte) 6, "GpsLocationListener: has started ");

	}

	public void onFix(GpsFix location) {

		GpsTrackLive.log((byte) 6, "locationUpdated: got inside");

    	QualifiedCoordinates qc;
		float speedKnots;
		float speed;
		long time;
		
    	if (location == null) {
    		GpsTrackLive.log((byte) 3, "locationUpdated: location is null");
    		gpsState.sentenceCount++;
			return;
		}
    	locationUpdateCount++;
    	    	
    	if (location.isValid()) {
    		gpsState.locationValid = true; 
    	} else {
    		gpsState.locationValid = false; 
    	}
		
    	try {
	    	extraInfo = location.getExtraInfo();
	    	// Set for each update: one without NMEA is read from its coordinates.
	    	hasExtraInfo = extraInfo != null;
	    	if (hasExtraInfo) {
	    		gpsState.providerSendsNmea = true;
	    		GpsTrackLive.log((byte) 6, "extraInfo: "+extraInfo);
	    	}
			
			// Fixes without NMEA are dropped until the fifth one. The counter was already
			// incremented, so updates 1 to 4 return here and update 5 is the first to be decoded.
			if (!hasExtraInfo && locationUpdateCount < 5) {
				GpsTrackLive.log((byte) 6, " skiping location update : "+locationUpdateCount);
				gpsState.sentenceCount++;
				return;
			}
    	
			gpsState.lastSentenceTime = System.currentTimeMillis();
	
	    	// When NMEA is present and tracking is not paused, the coordinates are not read here;
	    	// the sentences are forwarded after this block instead.
	    	if (hasExtraInfo && !GpsTrackLive.paused) {
	    		;
	    	} else {
		
		    	qc = location.getQualifiedCoordinates();
		    	
		    	if (qc == null) {
		    		GpsTrackLive.log((byte) 3, "locationUpdated: qc is null");
		    		gpsState.sentenceCount++;
					return;
				}
		    	
		    	
		    	
				float altitudeResult = qc.getAltitude();
				if (GpsTrackLive.stopped) {
					altitudeResult = altitudeResult - 540;
				}
				
				time = location.getTimestamp();
				double latResult=qc.getLatitude();
				double lonResult=qc.getLongitude();
	
	
				cal.setTimeZone(gmtTz);
				cal.setTime(new Date(time));
				gpsState.year = cal.get(Calendar.YEAR);
				gpsState.month = cal.get(Calendar.MONTH)+1; // We do the +1 here since month is zero based
				gpsState.day = cal.get(Calendar.DAY_OF_MONTH);
				gpsState.hour = cal.get(Calendar.HOUR_OF_DAY);
				gpsState.minute = cal.get(Calendar.MINUTE);
				gpsState.second = cal.get(Calendar.SECOND);
				
				// Only fixes decoded from coordinates set hasFix and ready here; NMEA-only updates
				// do not touch them in this method.
				gpsState.sentenceCount++;
				gpsState.hasFix=true;	
				gpsState.ready = true;
	
				float courseResult = location.getCourse();
				
				
				speed 		= location.getSpeed();

								
				// A NaN or zero speed ends as 0; any other value is multiplied by 1.9438, so 10
				// becomes 19.438.
				if (!Float.isNaN(speed)) {
					speedKnots = speed;
					if (speedKnots == 0 || Float.isNaN(speedKnots)) {
						speedKnots = 0;
					} else {
					    speedKnots = speedKnots * 1.9438F;
					}
				} else {
					speedKnots = 0;
				}
				
				// Each NaN value reaches the reader as the string "0", and a NaN in either
				// latitude or longitude zeroes both.
				try {
					if (Float.isNaN(courseResult)) {
						gpsState.setCourse("0");
					} else {
						gpsState.setCourse(Float.toString(courseResult));
					}
					
					if (Float.isNaN(altitudeResult)) {
						gpsState.setAltitude("0");
					} else {
						gpsState.setAltitude(Float.toString(altitudeResult));
					}
					
					if (Float.isNaN(speedKnots)) {
							gpsState.setSpeed("0");
					} else {
							gpsState.setSpeed(Float.toString(speedKnots));
					}

					if (Double.isNaN(latResult) || Double.isNaN(lonResult)) {
						gpsState.setPosition("0","0");
					} else {
						gpsState.setPosition(Double.toString(latResult), Double.toString(lonResult));
					}
			    	
	
				} catch (Exception ee) {
					GpsTrackLive.log((byte) 2, "locationUpdated Exception 1: "+ee.getMessage());
				}
	    	}
	    	
    	
    	
			if (hasExtraInfo ) {
				// The separator is put back in front of every piece before it is handed to
				// receiveNmea.
				String[] sentences = ShortMultiMap.split(extraInfo, "$");
				 for (int i = 0; i < sentences.length; i++) {
					 String nmea = "$"+sentences[i];
					 
					 GpsTrackLive.gpsTracker.receiveNmea(nmea);
				 }
	
			}
    	
    	
    	} catch (Exception e) {
    		GpsTrackLive.log((byte) 5, "locationUpdated: exception: "+e.getMessage());
    		return;
    	}
	}

	public void onState(int newState) {

		String desc = "Unknown";

		// Codes 1 to 3 set hasFix. Any other code leaves it unchanged and is logged as Unknown.
		switch (newState) {
		case 1:
			desc = "Available";
			gpsState.hasFix = true;
			break;
		case 2:
			desc = "Temporarily Unavailable";
			gpsState.hasFix = false;
			break;
		case 3:
			desc = "UnAvailable";
			gpsState.hasFix = false;
			break;
		default:
			break;
		}

		GpsTrackLive.log((byte) 4, "State Changed: [" + desc + "]");
	}

}
