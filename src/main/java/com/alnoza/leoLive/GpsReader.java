/*
 * Keeps the latest GPS position, UTC time, speed, course, altitude and a 12-slot satellite table.
 * The data comes from one of four places: a location provider (source 4), NMEA lines read from a
 * Bluetooth, serial or loopback socket stream (sources 1, 2 and 6), or a simulator that replays
 * sentences stored in the settings. restart() reloads the settings, shuts down any earlier reader
 * and starts a thread. Its run() connects, reads bytes up to each newline and hands every line to
 * receiveNmea, which dispatches on the sentence type. The thread field marks the one live reader:
 * each loop checks it, so clearing or replacing it ends the old reader. restart() must run first,
 * since most methods read the settings it loads.
 */
package com.alnoza.leoLive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import unnamed.DateTime;
import unnamed.FieldElement;
import unnamed.GeoPoint;
import unnamed.GpsException;
import unnamed.LocationCriteria;
import unnamed.LocationSource;
import unnamed.ShortMultiMap;

 public final class GpsReader implements Runnable
{
	public LocationSource provider;
	public GpsLocationListener listener;
	/**
	 * Used only in getStatusText, where a metre altitude is multiplied by it when the units
	 * setting is 1.
	 */
	public static final FieldElement FEET_PER_METER = new FieldElement(3281, -3); // 1/0.3048
	private static final FieldElement MPH_PER_KMH = new FieldElement(6214, -4);
	private Thread thread;
	/**
	 * These stay null until a sentence sets them; getCourse and getSpeedKmh return zero in that
	 * case, but getAltitude returns null.
	 */
	private FieldElement course, speedKnots, altitude;
	private GeoPoint position;
	public boolean hasFix, ready;

	/**
	 * UTC fields: parsePosition fills the time and $GPRMC fills the date. year stays 0 until an
	 * RMC date arrives, and getGpsDate uses that to return null.
	 */
	public int hour, minute, second, day, month, year;
	public int sentenceCount;
	private int satellitesInView, satellitesInUse;

	/**
	 * In the shown code only connect writes this, setting it false for source 4; while it is
	 * false, isUsable accepts any position.
	 */
	public boolean providerSendsNmea = false;

	public boolean locationValid = false;

	 /**
	  * Cleared by disconnect, which stops the inner read loop in run; set again by connect.
	  */
	 private boolean gpsConnected = false;
	 /**
	  * Guards reconnect against nested calls, and keeps the simulator loop alive while a reconnect
	  * is under way.
	  */
	 private boolean reconnecting = false;

	 public long lastSentenceTime = 0; // time when last NMEA sentence was received

	 public boolean connectFailed = false;

	// gps simulator
	private boolean simulated = false;

	// settings - may have changed since construction
	private Settings settings;

	public long sessionBytes = 0;
	public long totalBytes = 0;
	public long linesRead = 0;
	public long totalLines = 0;
	public long validSentences = 0;
	public int unknownCount = 0;
	public int reconnectCount = 0;
	public int errorCount = 0;
	 public int readErrorCount = 0;

	private StreamConnection connection;
	private InputStream input;

	/**
	 * Fixed table: $GPGSV fills it four entries per message, and $GPGSA marks which entries are in
	 * use.
	 */
	private Satellite[] satellites = new Satellite[12];

	/**
	 * Ring buffer of six recent altitudes for averaging. An entry is replaced by an average once
	 * stored, so later averages build on smoothed values.
	 */
	private FieldElement[] altitudeHistory;
	private int altitudeIndex = 0;
	private int altitudeWindow = 6;
	/**
	 * Seconds, not milliseconds. Because it starts at 0, the first averaged reading always takes
	 * the reset branch.
	 */
	private long lastAltitudeTime = 0;

	// constructor

	public GpsReader()
	{

		// Every slot is filled up front, so receiveNmea can write satellite fields without null
		// checks.
		for (int satNo = 0; satNo < 12 ; satNo++)
		{
			satellites[satNo] = new Satellite();

		}
		sentenceCount = 0;
		satellitesInUse = 0;
		hasFix = false;
		locationValid = false;
		ready = true;

		altitudeHistory = new FieldElement[altitudeWindow];
	}

	public final boolean isRunning()
	{
		 // For source 4, "running" means a location provider exists, because run() returns at once
		 // for that source; for other sources it means a reader thread exists.
		 if (settings.getGpsSource() == 4)
		{
			if (provider != null)
				return true;
			else
				return false;
		}
		else
		{
			if (thread != null)
				return true;
			else
				return false;
		}

	}

	public final int getSentenceCount() {
		return sentenceCount;
	}

	public final Satellite[] getSatellites() {
		return satellites;
	}

	public final DateTime getGpsDate()
	{
		
		// The simulator reports wall-clock time. Otherwise the result is null until an RMC
		// sentence has supplied a year.
		if (simulated) {
			// don't create all this garbage in the simulator!
			return new DateTime(new Date((System.currentTimeMillis())));

		} else {
			if (year > 0)
				return new DateTime(year, month, day, hour, minute, second);
			else
				return null;

		}
	}

	public final DateTime getLocalDate() {
		

		if (simulated) {
			// don't create all this garbage in the simulator!
			return new DateTime(new Date((System.currentTimeMillis())));
		} else
			return new DateTime(new Date((getUnixTime() * 1000)));

	}

	/**
	 * this is GMT based !
	 */

	public final long getUnixTime() {
		
		if (simulated) {
			// don't create all this garbage in the simulator!
			return ((System.currentTimeMillis()) / 1000); //

		} else {
			// Built from the fields last parsed from NMEA, so the time only advances as sentences
			// arrive.
			long unixTime = DateTime.toEpochSeconds(year, month, day, hour,
					minute, second); //
			return unixTime;
		}
	}

	public final GeoPoint getPosition() {
		return position;
	}

	public final void setCourse(final String c) {
		course = FieldElement.parse(c, 10);
	}

	public final void setSpeed(final String s) {
		speedKnots = FieldElement.parse(s, 10);
	}

	/**
	 * With averaging on, a reading within 5 s of the previous one is averaged with the stored
	 * ones. Example: 100 after a gap gives slot 0 = 100 and altitude 100. Then 110 arrives 2 s
	 * later: slot 1 takes 110, the sum is 210 over 2 values, slot 1 becomes 105, and altitude is
	 * 105.
	 */
	public final void setAltitude(final String a) {
		FieldElement thisAlt = FieldElement.parse(a, 10);

		if (settings.averageAltitude)
		{
			// take current time and compare to previous one
			long thisAltTime = System.currentTimeMillis() / 1000;

			// if values have expired - then reset altitudeList
			if (thisAltTime - lastAltitudeTime > 5)
			{
				GpsTrackLive.log((byte) 4, "resetAltitudeList !");
				for(int i = 0; i < altitudeWindow;i++)
				{
					altitudeHistory[i] = null;
				}

				altitudeIndex = 0;

			  lastAltitudeTime = thisAltTime;
				// Post-increment: the reading goes into slot 0 and the next one will go into slot
				// 1.
				altitudeHistory[altitudeIndex++] = thisAlt;

				altitude  = thisAlt;



			}
			else
			{
				 lastAltitudeTime = thisAltTime;
				altitudeHistory[altitudeIndex] = thisAlt;
				int validValues = 0;
				FieldElement sum = new FieldElement(0);
				for(int i = 0; i < altitudeWindow;i++)
				{
					if (altitudeHistory[i] != null)
					{
						validValues++;
						sum = sum.add(altitudeHistory[i]);
					}

				}
				// store the average of the current and recent altitude values
				altitudeHistory[altitudeIndex]= sum.divide(validValues);
				altitudeIndex += 1;
				// Wraps the write position after slot 5, so the oldest slot is the next one
				// overwritten.
				if (altitudeIndex >= altitudeWindow)
					altitudeIndex = 0;

				GpsTrackLive.log((byte) 4, "thisAlt=" + thisAlt.toString() + ", validValues=" + validValues + " sum=" + sum.toString() );
				altitude = FieldElement.round(sum.divide(validValues));


			}


		}
		else
		{
			altitude = thisAlt;
		}


	}

	/**
	 * Takes decimal-degree strings, unlike parsePosition, which decodes NMEA degree-minute fields.
	 */
	public final void setPosition(final String lat, final String lon) {
		position = new GeoPoint(FieldElement.parse(lat, 10),
				FieldElement.parse(lon, 10));
	}

	public final FieldElement getCourse() {
		if (course != null)
			return course;
		else
			return new FieldElement(0);
	}

	/** Returns km/h, converted from knots as reported by the GPS. */
	public final FieldElement getSpeedKmh() {
		// Knots are multiplied by 1.852, as the trailing comment's reciprocal shows: 10 knots
		// gives 18.52 km/h.
		if (speedKnots != null)
			return speedKnots.multiply(new FieldElement(1852, -3)); // 1/0.539956803
		else
			return new FieldElement(0);
	}

	/**
	 * Altitude is in metres and as reported by the GPS.
	 */
	public final FieldElement getAltitude() {
		return altitude;
	}

	public final int getSatellitesInUse() {
		return satellitesInUse;
	}

	// conservative approximation
	public final boolean isUsable() {
		// Any satellite in use (1 or more) makes it usable. Without NMEA from the location provider
		// (providerSendsNmea false) no check is possible, so the position is accepted.
		if (satellitesInUse >= 4)
			return true;

		if (satellitesInUse >= 1)
		{
			return true;
		}

		if (!providerSendsNmea)
		{
			return true; // if there is no way of really checking, assume it is usable
		}

		// Reached only when no satellite is reported in use and NMEA is flagged as available.
		if (locationValid)
			return true;

		return false;
	}

	public final boolean hasFix() {
		return hasFix;
	}

	/**
	 * Resets all parse state and counters. altitudeHistory is not cleared, but setting
	 * lastAltitudeTime to 0 forces the next averaged reading to reset it.
	 */
	public final void restart() {
		for (int satNo = 0; satNo < 12 ; satNo++)
		{
			satellites[satNo] = new Satellite();

		}
		sentenceCount = 0;
		satellitesInUse = 0;
		hasFix = false;
		locationValid = false;
		ready = true;
		altitudeIndex = 0;
		lastAltitudeTime = 0;

		sessionBytes = 0;
		totalBytes = 0;
		linesRead = 0;
		totalLines = 0;
		validSentences = 0;
		unknownCount = 0;
		reconnectCount = 0;
		errorCount = 0;
		readErrorCount = 0;

		sentenceCount = 0;

		settings = GpsTrackLive.getSettings(); // re-read settings when GPS
		// restarts

		reconnecting = false;

		// With source 5 no reader thread is started, and any earlier reader is left as it is.
		if (settings.getGpsSource() != 5)
		{

			// shutdown() clears the thread field, so it must run before the new thread is
			// assigned, or it would cancel the new reader.
			shutdown();
			gpsConnected = false;

			thread = new Thread(this);
			thread.start();
		}

	}

	/**
	 * Stops the provider for source 4, then stops the reader thread. The thread field is cleared
	 * before the interrupt, so run's loops see on their next check that they have been replaced,
	 * even if the interrupt lands outside a sleep.
	 */
	public final void shutdown() {
		
		sentenceCount = 0;
		hasFix = false;
		reconnecting = false;

		if (settings != null)
		{
			if (settings.getGpsSource() == 4)
			{

				if (provider != null)
				{
					GpsTrackLive.log((byte) 4, "gps: close() jsr179  ");
					try
					{
//				      Stop the listeners and close down
				      provider.reset();
				      provider = null;
				      listener = null;
					}
					catch (Exception e)
					{
						GpsTrackLive.log((byte) 2, "gps: close() locationProvider reset failed : " + e.getMessage());
					}

				}
			}
		}
		if  (thread != null)
		{
			GpsTrackLive.log((byte) 2, "gps: close() closing thread");

			final Thread t = thread;
			thread = null;
			try {
				t.interrupt();
			} catch (Exception e2) {
				GpsTrackLive.log((byte) 2, "Exception in gps.close() " + e2.getMessage());
			}
		}
	}

	/**
	 * Opens the link for the configured source. Success sets gpsConnected; an IOException closes
	 * whatever was partly opened and sets connectFailed, which makes run() return. Any source
	 * value not handled below starts the simulator instead.
	 */
	private void connect()
	{
		sessionBytes = 0;
		linesRead = 0;

		connectFailed = false;

		connection = null;
		input = null;

		String connectionName = null;

		try
		{
			gpsConnected = false;
			simulated = false;

			if (settings.getGpsSource() == 4)
			{

				providerSendsNmea = false;
				try
				{
					if (provider == null)
					{
						// For source 4 no stream is opened: a GpsLocationListener built around
						// this reader receives the updates.
						if (GpsTrackLive.supportsLocation())
						{
							final LocationCriteria criteria = new LocationCriteria();

							criteria.setAltitudeRequired(true);
							criteria.setSpeedAndCourseRequired(true);

							GpsTrackLive.log((byte) 4, "Gps: Will init LocationProvider ");
							sentenceCount++;

							provider = LocationSource.getInstance(criteria);

						}
					}

					if (provider != null)
					{
						GpsTrackLive.log((byte) 4, "LocationProvider state: " + provider.getState());
						try
						{
							Thread.sleep(300);
						} // short pause
						catch (Exception e)
						{
						}

						listener = new GpsLocationListener(this);



						gpsConnected = true;
					}
					else
					{
						GpsTrackLive.log((byte) 2,
						"LocationProvider is NULL");
					}

				}
				catch (final GpsException ge)
				{
					GpsTrackLive.log((byte) 2,
					"Device failed to initialise:" + ge.getMessage());

				}
				catch (final SecurityException se)
				{
					GpsTrackLive.log((byte) 2,
					"init failed due to permission restriction.");
				}
				catch (final IOException ioe)
				{
					GpsTrackLive.log((byte) 2,
					"locationProvider init failed : IO error.");
				}
				catch (final Exception e)
				{
					GpsTrackLive.log((byte) 2,
					"locationProvider init failed : expeption " + e.getMessage());
				}

			}

			else
			{
				if (settings.getGpsSource() == 1)
				{
					// The stored Bluetooth address is used as the whole connection URL, opened
					// read-only with timeouts requested.
					connectionName = settings.getBtAddress();

					connection = (StreamConnection) Connector.open(connectionName,
							Connector.READ, true);

					input = ((InputConnection) connection).openInputStream();
				}
				else

				if (settings.getGpsSource() == 2)
				{
					// using a serial port

					connectionName = "comm:"
							+ settings.getComPort() + ";baudrate="
							+ settings.getBaudRate();


					connection = (CommConnection) Connector
					.open(connectionName);
					input = ((InputConnection) connection).openInputStream();

				}

				else

				if (settings.getGpsSource() == 6)
				{
					connectionName = "socket://127.0.0.1:20175";
					connection = (SocketConnection) Connector
					.open(connectionName);
					input = ((InputConnection) connection).openInputStream();

				}
				else
				{
					// No stream exists here; run() checks simulated and replays stored sentences
					// instead of reading.
					connectionName = "Simulated GPS";
					simulated = true;
				}

			}

			gpsConnected = true;

			GpsTrackLive.log((byte) 4, "gps.connectToGps: Opened GPS");

		}

		catch (final IOException e) {
			GpsTrackLive.log((byte) 2, "gps.connectToGps: Exception connecting to GPS ("+connectionName+")" + e.getMessage());

			GpsTrackLive.showTimedAlert("Couldnt connect to GPS, please try again", 3);

			try {

				if (input != null) {
					input.close();
				}

				if (connection != null) {
					((Connection) connection).close();
				}
			} catch (final IOException ep) {
				GpsTrackLive.log((byte) 2,
						"gps.connectToGps: Exception in gps closing streams :"
								+ ep.getMessage());
			}

			connectFailed = true;

		}
	}

	/**
	 * Clears gpsConnected before closing anything, so the reader's inner loop ends. Errors while
	 * closing are only logged.
	 */
	private void disconnect() {
		
		gpsConnected = false;

		GpsTrackLive.log((byte) 4, "gps.disconnectFromGps: Enter");

		try {

			if (input != null) {
				input.close(); // this should automatically be closed by the
				// connection
			}

			if (connection != null) {
				((Connection) connection).close();
			}

		} catch (final IOException e) {

			GpsTrackLive.log((byte) 2,
			"gps.disconnectFromGps: Exception in gps closing streams :" + e.getMessage());

		}

	}

	/**
	 * Waits 2 s between closing and reopening. An interrupted sleep is swallowed, so the reconnect
	 * still goes ahead. reconnectCount grows on every attempt, including failed ones, and
	 * connect() resets sessionBytes and linesRead.
	 */
	public final void reconnect() {
		
		if (reconnecting == true)
			return;

		reconnecting = true;

		disconnect();

		GpsTrackLive.log((byte) 2, "gps.reconnectToGps: disconnectFromGps finished");

		try {
			Thread.sleep(2000);
		} catch (final InterruptedException ie) {
		} // sleep

		GpsTrackLive.log((byte) 2, "gps.reconnectToGps: Will connect again");
		this.connect();

		reconnecting = false;
		reconnectCount ++;

	}

	// The run() method where the reading happens
	public final void run() {

		try // general catch for any unhandled exceptions
		{
			disconnect(); // a reader replaced by restart() may have left its link open
			connect();

			// A failed connect ends this reader; restart() is needed to try again.
			if (connectFailed == true)
				return;

			// Location-provider data arrives through the listener, so this thread has nothing to
			// read.
			if (settings.getGpsSource() == 4)
				return;

			// Cache the current thread, so we can test whether or not it has
			// changed
			// (i.e. via shutdown(). No need to synchronize/lock on this.)
			final Thread t = Thread.currentThread();

			if (simulated == false) {

				sessionBytes = 0;
				linesRead = 0;

				// The outer loop keeps reconnecting for as long as this thread is still the active
				// reader.
				while (thread == t)
				{

					while (thread == t && gpsConnected == true)
					{
						// Per-line state: bytesRead caps the line length, and failedReads counts
						// end-of-stream results in a row.
						int bytesRead = 0;
						int failedReads = 0;

						ByteArrayOutputStream baosBuffer =  new ByteArrayOutputStream();

						try
						{
							boolean haveNewLine = false;

							int thisByte;
							// The newline ends the line and is not stored. A trailing carriage
							// return is kept, but receiveNmea drops everything from the asterisk
							// on.
							while (thread == t && (thisByte = input.read()) != '\n') {

								// Each -1 waits 300 ms. The sixth in a row (about 1.8 s with no
								// data) triggers a reconnect, while any real byte resets the
								// count.
								if (thisByte == -1)
								{
									// possible error -> no more data left to be read
									failedReads += 1;
									readErrorCount ++;
									Thread.sleep(300);
								}
								else
									failedReads = 0;



								if (failedReads > 5){
									failedReads = 0;
									GpsTrackLive.log((byte) 2, "gps.run: failedReads> 5 -> Will Reconnect to GPS ");

									reconnect();
									// A failed reconnect leaves no stream: the loops below try
									// again.
									if (!gpsConnected)
										break;
									// Reading goes on into the same buffer from the new stream.
									continue; // retry
								}
								if (thisByte == -1)
									continue; // a gap: nothing to keep
								baosBuffer.write(thisByte);

								sessionBytes++;
								totalBytes ++;
								bytesRead++;

								// A line longer than 150 bytes is cut here. The bytes so far are
								// still parsed, and the rest of the line is read as the next one.
								if (bytesRead > 150){
									readErrorCount ++;
									GpsTrackLive.log((byte) 2,	"gps.run: bytesRead>150 -> HAD to BREAK GPS read loop ");

									break;
								}

							}

							baosBuffer.flush();
							byte[] baBuffer =	baosBuffer.toByteArray();

							// Uses the platform default charset; NMEA text is ASCII.
							String rawString = new String(baBuffer);

							try
							{
								// A parse failure is only counted, so one bad line never stops the
								// reader.
								receiveNmea(rawString);
							}
							catch (final Exception e)
							{
								errorCount += 1;
							}


							baosBuffer.close();

						} // try

						catch (final IOException ioe) {
							errorCount += 1;
							GpsTrackLive.log((byte) 2,	"gps.run: IO Exception reading from GPS " + ioe.getMessage());

							GpsTrackLive.log((byte) 2,	"gps.run: Will Reconnect to GPS ");
							if (thread == t) // a replaced reader leaves the link to the new one
								reconnect();

						}

					} // while

					// Reached when disconnect or a failed reconnect cleared gpsConnected; the
					// reader tries again while it is still the active one.
					if  ((thread == t) &&  (gpsConnected == false) && (thread != null))
					{
						reconnect();
						continue;
					}
				}
			}

			else // simulator
			{
				// Cycles through the first three stored sentences, one every 400 ms, so
				// nmeaSentences needs at least three entries.
				int gpsSimIndex = 0;
				Thread.sleep(500);

				GpsTrackLive.log((byte) 4,
						"gps.run: GPS SIM will enter loop, gpsIsConnected="
						+ gpsConnected);

				while (thread == t && (gpsConnected == true || reconnecting == true))
				{

					try
					{
						receiveNmea(settings.nmeaSentences[gpsSimIndex]);
					}
					catch (final Exception e)
					{
						GpsTrackLive.log((byte) 4,
								"gps.run: GPS SIM Exception from receiveNmea("
								+ settings.nmeaSentences[gpsSimIndex] + ") (sim): "
								+ e.getMessage());
					}
					gpsSimIndex++;
					if (gpsSimIndex == 3)
						gpsSimIndex = 0;

					Thread.sleep(400);

				}

			} // read from simulator

		} // thread interuped
		catch (final InterruptedException ie) {
			// shutdown()'s interrupt usually arrives here, during one of the sleeps.
			errorCount += 1;
			// Interrupted! Cleanup and shutdown.
			GpsTrackLive.log((byte) 2,	"gps.run: gps while loop: Got interput singal");
		} // try

		catch (final Exception ge)
		{
			errorCount += 1;
			GpsTrackLive.log((byte) 2,	"gps.run: Exception in gps while loop:" + ge.getMessage());
		} // try

		// A reader replaced by restart() leaves the new reader's link open.
		if (thread == null || thread == Thread.currentThread())
			disconnect();

	} // run

	/**
	 * Extracts position and time of day from the given fields of a split
	 * NMEA sentence.
	 */
	private void parsePosition(final String[] split10, final int latIndex, final int latNSindex,
			final int lonIndex, final int lonEWindex, final int timeIndex)
	{
		// Each coordinate is set only if its fields look complete, and position is replaced only
		// when both are.
		FieldElement lat = null;
		FieldElement lon = null;

		try
		{

			// Latitude is ddmm.m with one or more decimals of the minutes.
			if (split10[latIndex].length() > 5 && split10[latNSindex].length() == 1)
			{

				// ddmm.mmmm: the degrees are characters 0-1, the minutes 2-3, and the minute
				// fraction starts after the point. The fraction is padded or cut to 4 digits, so
				// it counts ten-thousandths of a minute, which is why it is divided by 600000.
				// Example: "4807.038" gives 48 + 7/60 + 380/600000 ≈ 48.1173.
				final int latdeg = Integer.parseInt(split10[latIndex].substring(0, 2));
				final int latmin = Integer.parseInt(split10[latIndex].substring(2, 4));
				final int latsec = Integer.parseInt((split10[latIndex].substring(5)
						+ "0000").substring(0, 4));

				lat = new FieldElement(latdeg).add(new FieldElement(latmin).divide(60L))
				.add(new FieldElement(latsec).divide(600000L));

				if (split10[latNSindex].charAt(0) == 'S')
					lat = lat.negate();
			}

			if (split10[lonIndex].length() > 6 && split10[lonEWindex].length() == 1)
			{
				// Longitude has three degree digits, so every offset moves by one. Example:
				// "01131.000" gives 11 + 31/60 ≈ 11.5167.
				final int longdeg = Integer.parseInt(split10[lonIndex].substring(0, 3));
				final int longmin = Integer.parseInt(split10[lonIndex].substring(3, 5));
				final int longsec = Integer.parseInt((split10[lonIndex].substring(6)
						+ "0000").substring(0, 4));

				lon = new FieldElement(longdeg).add(new FieldElement(longmin).divide(60L))
				.add(new FieldElement(longsec).divide(600000L));

				if (split10[lonEWindex].charAt(0) == 'W')
					lon = lon.negate();
			}

			// hhmmss; any fractional seconds after index 6 are ignored.
			if (split10[timeIndex].length() > 5)
			{
				hour = Integer.parseInt(split10[timeIndex].substring(0, 2));
				minute = Integer.parseInt(split10[timeIndex].substring(2, 4));
				second = Integer.parseInt(split10[timeIndex].substring(4, 6));
			}

			if (lat != null && lon != null)
				position = new GeoPoint(lat, lon);

		}
		catch (final Exception e)
		{
			// Errors stop here and do not reach receiveNmea, so the sentence still counts as
			// valid. A failure in the time field also leaves position unchanged.
			GpsTrackLive.log((byte) 4,
					"Exception inside extractData:" + e.getMessage());
		}

	}

	/**
	 * Parses one NMEA sentence and updates the GPS state.
	 */
	public final void receiveNmea(final String n)
	{

		// Every non-null line is counted and timestamped, including lines rejected below.
		if (n == null)
			return;

		boolean valid = true;
		linesRead ++;
		totalLines ++;
		lastSentenceTime = System.currentTimeMillis();

		if (n.length() > 0 && GpsTrackLive.log != null)
		{
			GpsTrackLive.log.logTimestamped(n);
		}

		final int star = n.indexOf('*'); // maybe more efficient to just chop
		// the last 3 chars ?
		if (star == -1)
		{
			return;
		}

		// Only the presence of "$GP" is checked. The split starts at index 0, so a line with bytes
		// before the dollar sign matches no type below.
		final int dollar = n.indexOf("$GP");

		if (dollar == -1)
		{
			return;
		}

		try
		{
			// The checksum and everything after the asterisk are dropped before splitting on
			// commas.
			final String[] split10 = ShortMultiMap.split(n.substring(0, star), ",");
			if (split10[0].equals("$GPGSV"))
			{
				sentenceCount++;

				// Field 2 is the message number. Each message carries up to four satellites of
				// four fields each, starting at field 4. Message 2 fills slots 4-7 from fields 4,
				// 8, 12 and 16, and the satNo < 12 check stops any slot beyond the table.
				satellitesInView = Integer.parseInt(split10[3]);

				int satNo = (Integer.parseInt(split10[2]) - 1) << 2;
				for (int i = 4; i < 17 && satNo < 12; i += 4, satNo++)
				{
					if (i <= split10.length - 1)
					{

						if (split10[i].length() > 0)
							satellites[satNo].prn = Integer.parseInt(split10[i]);

						if (i + 1 <= split10.length - 1)
							if (split10[i + 1].length() > 0)
								satellites[satNo]
								                   .setElevation(Integer.parseInt(split10[i + 1]));

						if (i + 2 <= split10.length - 1)
							if (split10[i + 2].length() > 0)
								satellites[satNo]
								                   .setAzimuth(Integer.parseInt(split10[i + 2]));

						if (i + 3 <= split10.length - 1) // entry may be incomplete
							satellites[satNo].snr = split10[i + 3].length() > 0
									? Integer.parseInt(split10[i + 3]) : 0;
						else
							satellites[satNo].snr = 0; // clear if missing

					}
				}
			}
			else if (split10[0].equals("$GPGLL"))
			{
				sentenceCount++;

				this.parsePosition(split10, 1, 2, 3, 4, 5);

				// Field 6 holds the GLL status, where 'A' marks a valid fix.
				hasFix = split10[6].charAt(0) == 'A';

			}
			else if (split10[0].equals("$GPRMC"))
			{
				sentenceCount++;

				parsePosition(split10, 3, 4, 5, 6, 1);

				hasFix = split10[2].charAt(0) == 'A';

				// The date field is ddmmyy, and the two-digit year is taken as 2000 plus its
				// value.
				day = Integer.parseInt(split10[9].substring(0, 2));
				month = Integer.parseInt(split10[9].substring(2, 4));
				year = 2000 + Integer.parseInt(split10[9].substring(4, 6));

				// Empty speed or course fields keep the previous values.
				if (split10[7].length() > 0)
					speedKnots = FieldElement.parse(split10[7],
							10);
				if (split10[8].length() > 0)
					course = FieldElement.parse(split10[8],
							10);


			}
			else if (split10[0].equals("$GPGGA"))
			{
				sentenceCount++;

				
				parsePosition(split10, 2, 3, 4, 5, 1);

				// A fix is taken only with 3 or more satellites in use, and altitude only with 4 or
				// more, so fewer satellites do not change altitude.
				satellitesInUse = Integer.parseInt(split10[7]);
				if (satellitesInUse >= 3){

					hasFix = true;
				}
				else	{
					hasFix = false;
				}

				// avoid setting altitude when no GPS fix
				if (split10[9].length() > 0 && satellitesInUse >= 4)
				{
					setAltitude(split10[9]);

				}




			}
			else if (split10[0].equals("$GPGSA"))
			{


				sentenceCount++;

				// Every entry is cleared first, so satellites missing from this sentence become
				// inactive. If the sentence is too short, they all stay inactive.
				for (int i1 = 0; i1 < 12; i1++)
					satellites[i1].active = false;

				for (int i2 = 0; i2 < 12; i2++)
				{
					// Fields 3-14 hold up to 12 PRNs in use. Each is matched only against the
					// first satellitesInView table entries.
					if (split10[i2 + 3].length() > 0)
					{
						int prn = Integer.parseInt(split10[i2 + 3]);
						if (prn != 0)
						{
							for (int i1 = 0; i1 < satellitesInView && i1 < 12; i1++)
							{
								if (satellites[i1].prn == prn)
								{

									satellites[i1].active = true;

									break;
								}
							}
						}
					}
				}

			}
		}
		catch (final Exception e)
		{
			valid = false;
			GpsTrackLive.log((byte) 4, "Exception inside receiveNmea: ("+n+") " +
					e.getMessage());
		}

		// Any sentence that did not throw counts, including types not handled above.
		if (valid == true)
		{
			validSentences = validSentences+1;
		}

	}

	/**
	 * 
	 * returns string describing current GPS status
	 */

	public final String getStatusText()
	{
		
		// Produces time, coordinates to 4 decimals, altitude and speed, switching to feet and mph
		// when units is 1. For example, 100 m shows as about 328 ft. If an exception occurs, the
		// text built so far is returned.
		String replyText = "";

		try
		{
			final DateTime gpsDate = getGpsDate();

			final int distanceUnit = settings.units;
			final FieldElement fSpeedKm = getSpeedKmh();
			final FieldElement fAltitude = getAltitude();
			GeoPoint gpsPoint = getPosition();

			// Without a position there is nothing to report, and callers receive null rather than
			// partial text.
			if (gpsPoint == null)
				return null;



			if (gpsDate != null)
				replyText += gpsDate.timeString() +" GMT" + ", ";

			if (gpsPoint != null)
			{
				replyText += "lat:" + GpsTrackLive.formatDecimal(gpsPoint.getLatitude(), 4) + ", ";
				replyText += "lon:" + GpsTrackLive.formatDecimal(gpsPoint.getLongitude(), 4) + ", ";


			}

			if (fAltitude != null)
			{

				if (distanceUnit == 1)
				{
					final FieldElement feet = fAltitude.multiply(FEET_PER_METER);
					replyText += GpsTrackLive.formatDecimal(feet, 0) + " ft, ";
				}
				else
					replyText += GpsTrackLive.formatDecimal(fAltitude, 0) + " m, ";

			}

			// getSpeedKmh never returns null, so speed is always appended, as 0 before any RMC
			// speed arrives.
			if (fSpeedKm != null)
			{
				if (distanceUnit == 1)
				{
					final FieldElement mph = fSpeedKm.multiply(MPH_PER_KMH);
					replyText += GpsTrackLive.formatDecimal(mph, 0) + " mph";
				}
				else
					replyText += GpsTrackLive.formatDecimal(fSpeedKm, 0) + " km/h";
			}

		}
		catch (final Exception e)
		{
			GpsTrackLive.log((byte) 4, "gps.getForSMS Exception : " + e.getMessage());
		}
		return replyText;

	}

}
