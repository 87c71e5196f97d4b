/*
 * Records a live GPS track to a TrackStore and streams its points to a server in blocks. start()
 * resets the counters, opens a store named after the current time, stops leftover SMS schedules
 * and runs run() on a new thread; stop() closes the store and schedules and sets the flag that
 * run() checks after each sleep. run() wakes about every two seconds, checks that NMEA data is
 * fresh, adds up fix-time and distance counters, writes every fix to the store and, once per send
 * interval, encodes a point into pendingPoints and hands a block to the position poller. The
 * static uploadTrack posts a multipart form with track metadata, plus the compressed track for
 * format 9, and returns a status-prefixed string.
 */
package com.alnoza.leoLive;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import unnamed.Compressor;
import unnamed.FieldElement;
import unnamed.GeoPoint;
import unnamed.InputValidator;
import unnamed.PacketBuilder;
import unnamed.PacketEncoder;

public final class TrackSender implements Runnable {	
    // Configuration items	
    public long sendInterval;	// in milliseconds
    /**
     * A block is sent when pendingPointCount reaches exactly this value.
     */
    public long pointsPerPacket;

    // Status counters
    private FieldElement distance;	
    /**
     * Fix-time counters, all in milliseconds; each ready cycle adds its elapsed time to exactly
     * one of noFixTime, poorFixTime or goodFixTime.
     */
    private int noFixTime;		// time without valid gps position
    private int poorFixTime;
    private int goodFixTime;
    /**
     * Grows on every ready cycle that is not skipped for a clock jump.
     */
    private int totalTime;		// sum of all the elapsing times
    /**
     * Only reset when a login resend fires, so time spent logged in also counts towards the first
     * resend after the login is lost.
     */
    private int timeSinceLogin;	// elapsed time since the last login resend
    /**
     * Number of encoded points held in pendingPoints; reset to zero after every send attempt,
     * whether it succeeded or not.
     */
    private int pendingPointCount;
    /**
     * Counts points taken at send-interval boundaries, including those taken while tracking is
     * disabled and never encoded.
     */
    public int pointCount;
    /**
     * Counts only successful sends; while it is zero, every interval point triggers a send.
     */
    private int packetsSent;

    private int failedPackets;

    // Thread.
    private boolean stopped = false;
    /** The sending thread of the running track; the thread of an earlier track leaves after its sleep. */
    private Thread thread;
    /**
     * Captured by start(); run() reads it, so start() must set it before the thread runs.
     */
    private Settings settings;
    /**
     * gps.linesRead as seen on the previous cycle, used to spot a stalled Location API feed.
     */
    private long lastLinesRead;
    /**
     * Milliseconds added to the 2000 ms sleep; starts at -30 and is retuned to half the drift,
     * e.g. elapsed 2100 gives (2000-2100)/2 = -50, so the next sleep is 1950 ms.
     */
    public int sleepAdjust;
    /**
     * Milliseconds between the current and the previous cycle in which the GPS was ready.
     */
    public long elapsed;
    public TrackStore trackFile;
    private String trackName;
    /**
     * Created by run() when SMS is supported and the interval is above zero; start() and stop()
     * both stop and drop them.
     */
    private SmsSchedule queue1;
    private SmsSchedule queue2;
    /**
     * Previous fix, used to measure each step added to distance.
     */
    public GeoPoint lastPosition = null;
    /**
     * Holds the last block handed to the poller, whatever the send result.
     */
    public byte[] lastPacket = null;
    /**
     * Reallocated with 100 slots by each start().
     */
    private byte[][] pendingPoints;
    /**
     * Indexed by format code; only codes 0 to 8 have an entry.
     */
    private static final String[] fileExts =
        {"", ".bin", ".kml", ".gpx", ".csv", ".log", ".nme", ".igc", ".jar" };
    /**
     * Same codes as fileExts, plus codes 9 and 10; uploadTrack sends the name for the given code
     * in the "format" field.
     */
    private static final String[] formatNames =
    	{"", "bin", "kml", "gpx", "csv", "log", "nme", "igc", "jar",
          "FORMAT_BINARY_COMPRESSED", "ALREADY_UPLOADED_DATA" };

	/** Creates a new Track */
    public TrackSender() {
        this.trackFile = null;
        this.stopped = false;
        // Settings, counters and buffers stay unset until start() runs.
        this.trackName = "";
    }

	
	/** Start new track, open file, create Thread, etc. */
    public void start() {
        // Settings are fetched again on each start, so changed intervals and packet sizes take
        // effect on the next track.
        this.settings = GpsTrackLive.getSettings();

        // initialize all the counters
        this.distance = new FieldElement(0L);
        this.sendInterval = settings.getSubmitInterval() * 1000;
        this.pointsPerPacket = settings.pointsPerPacket;
        this.pendingPointCount= 0;
        this.packetsSent= 0;
        this.failedPackets= 0;
        this.pointCount= 0;
        this.totalTime= 0;
        this.timeSinceLogin= 0;
        this.pendingPoints=new byte[100][];

        this.goodFixTime=  0;
        this.poorFixTime = 0;
        this.noFixTime =   0;

        // create filename
        this.trackName = GpsTrackLive.formatDateTime(System.currentTimeMillis());
        // The track is named after the current date and time as formatted by GpsTrackLive.
        this.trackFile = new TrackStore(trackName);
        this.trackFile.open();

        // Schedules left over from an earlier track are stopped here; run() creates fresh ones.
        if (queue1 != null) { 
            queue1.stop();
            queue1 = null;
        }
        if (queue2 != null) {
        queue2.stop();
        queue2 = null;
        }

        // create new thread 
        this.stopped = false;
        Thread gpsSendingThread=new Thread(this); 
        // The field is assigned before start(), so a thread from an earlier start sees it is no
        // longer current after its sleep and leaves.
        this.thread = gpsSendingThread;
        gpsSendingThread.start();        
     }

	
	/** Stop the track, close file, kill Thread etc. */
    public void stop() {
        // Close the file
        if (trackFile != null) {
            trackFile.close();
            // Nulled so a later stop() does not close the store twice.
            trackFile = null;
        }
        // Close queues
        if (queue1!=null) {
            queue1.stop();
            queue1 = null;
        }
        if (queue2!=null) {
            queue2.stop();
            queue2 = null;
        }
        // Signal the sending thread to stop.
        this.stopped = true;
    }

	/** Is track running? */
	public boolean isRunning() {return !this.stopped;}

    /** Get number of packets sent during track */
    public int getPacketsSent() {		    
        return packetsSent;
    }
    
    

	/** Get track name */
	public String getTrackName() {return this.trackName;}
	

	/** Get travelled distance */
	public FieldElement getDistance() {return this.distance;}

	
	/**
	 * Get no fix time
	 * @return in milliseconds
	 */
	public int getNoFixTime() {return this.noFixTime;}


	/**
	 * Get good fix time
	 * @return in milliseconds
	 */
	public int getGoodFixTime() {return this.goodFixTime;}


	/**
	 * Get poor fix time
	 * @return in milliseconds
	 */
	public int getPoorFixTime() {return this.poorFixTime;}

	/**
	 * Run tracking.
	 */
    public void run() {
		// Compared with this.thread after each sleep to tell whether a newer start() has replaced
		// this loop.
		Thread myThread = Thread.currentThread();
		GeoPoint lastPointEarthPosition = null;
		// Zero means no ready cycle has happened yet.
		long nextTime = 0;
		// Starting at zero lets the first fix pass the send-interval check, since time - 0 exceeds
		// any interval.
		long lastPointTime = 0;
		GeoPoint earthPosition;
		FieldElement distance;
		// Last accepted altitude and its timestamp in seconds, used by the altitude filter.
		short altitudeDataTmpAltitude = 0;
		long altitudeDataTmpTime = 0;
		// Counts wake-ups so that a garbage collection runs on every fifth one.
		short elapsingsCounter = 0;
		// Once set, it is never cleared in this run, so timestamps fall back to GPS time for the
		// rest of the track.
		boolean systemTimeBroken = false;
		this.lastPosition = null;
		this.lastPacket = null;
                GpsReader gps = GpsTrackLive.getGpsTracker();
                this.lastLinesRead = 0;
                // Offset in seconds between GPS time and the system clock, measured once when GPS
                // time first becomes available.
                boolean timeFromSatSystem = false;
                int timeDiff = 0;
      
                // The session id, sequence, start time, name and time zone are saved before
                // sampling starts.
                settings.trackSessionId = PacketBuilder.sessionId;
                settings.lastSequence = 0;
                settings.lastTimestamp = (int)(System.currentTimeMillis() / 1000);
                settings.trackName = trackName;
                settings.trackOpen = true;
                settings.trackTimeZone = settings.getTimeZone();
                
		//flush the settings
		settings.save();
		// Start reading the queue
                if (GpsTrackLive.supportsSms()) {
                    // An interval of zero or less turns off that schedule.
                    if(settings.interval1Minutes > 0) {
                        queue1 = new SmsSchedule(settings.phone1, 
                                        settings.interval1Minutes,
                                        settings.format1);
                    }
                    if(settings.interval2Minutes > 0) {
                        queue2 = new SmsSchedule(settings.phone2,
                                        settings.interval2Minutes,
                                        settings.format2);
                    }
                
                }

                GpsTrackLive.log((byte) 4, "Track.run: START !");
                sleepAdjust = -30;
		try  {
			while (!this.stopped) {	
				// The first sleep is 1970 ms; later sleeps follow sleepAdjust.
				myThread.sleep(2000 + sleepAdjust);                             
				if (this.stopped || this.thread != myThread) break; // stopped or started again meanwhile
                                long time = System.currentTimeMillis();

                                // Example: GPS time 1000 s while the system clock reads 990 s
                                // gives timeDiff 10.
                                if( timeFromSatSystem==false && gps.year !=0 && gps.month !=0 ){
                                    int tmp=(int)gps.getUnixTime();
                                    if(tmp !=0 ){
                                        timeFromSatSystem = true;
                                        timeDiff=tmp-(int)(time/1000);
                                    		    GpsTrackLive.log((byte) 4, "Track.run: init timeDiff ="+timeDiff );
                                    }
                                }
                                
				// garbage collect
				if (++elapsingsCounter == 5) {
					System.gc();
					elapsingsCounter = 0;
				}

                                // A gap over 2 s clears ready, but the check below sets it again
                                // while the gap is under 3 s, so processing stops only once the
                                // gap reaches 3 s.
                                if ( (time - gps.lastSentenceTime > 2000) &&  gps.ready == true)    {
                                    GpsTrackLive.log((byte) 4, "Track.run: didnt get NMEA for 2 secs. Possible BT disconnect");
                                    gps.ready = false;                                  
                                }

                                // With a Location API listener that reports extra info, an
                                // unchanged line count since the last cycle clears hasFix and
                                // skips the rest of the cycle, including the counters and
                                // nextTime.
                                if ( gps.provider!=null && gps.listener !=null ) {
                                        if (gps.listener.hasExtraInfo) {
                                            if(gps.linesRead == lastLinesRead) {
                                                GpsTrackLive.log((byte) 4, "Track.run: didnt get NMEAsentences from LocationAPI for 2 secs.");                                
                                                gps.hasFix = false;
                                                continue;
                                            }
                                            lastLinesRead = gps.linesRead;
                                        }
                                }


                                
                                if (time - gps.lastSentenceTime < 3000 && gps.ready==false) {
                                    GpsTrackLive.log((byte) 4, "Track.run: GOT back NMEA, BT is OK");
                                
                                    gps.ready = true;

                                }
				
				// process only if GPS is ready
				if (gps.ready && gps.isRunning()) {
                                   
					// The first ready cycle pretends two seconds have passed, so its counters get
					// a normal step.
					if (nextTime == 0) {
                                                
                                                //this is a first run
						nextTime = time - 2000;//subtract two seconds so the first interval counts as elapsed
					}

					// nextTime moves on every ready cycle, so elapsed never includes time spent
					// waiting while the GPS was not ready.
					elapsed = time - nextTime;                                        
					nextTime = time;
                                        
                                        // Only drift inside 1500 to 2500 ms is corrected; larger
                                        // gaps leave sleepAdjust unchanged.
                                        if (elapsed < 2500 && elapsed >1500) {
                                            
                                             sleepAdjust = (int)(2000 - elapsed)/2;
                                            
                                        }

                                        

					// A jump of over five minutes is taken as a system clock change; the cycle is
					// dropped, and since nextTime already holds the new time, the next cycle
					// measures normally.
					if ( Math.abs(elapsed) > 5*60*1000) {
                                          
						systemTimeBroken = true; // system time has changed
                                                
                                                GpsTrackLive.log((byte) 4, "BrokenSystemTime, Diff in secs: " + (elapsed/1000));
						elapsed = 2000;
						continue;
					}

					// update counters
					totalTime += elapsed;
                                        timeSinceLogin += elapsed;
					// Counters grow before the position is checked, so a fix with a null position
					// still adds to the fix time.
					if (!gps.hasFix()) {
						// no fix
						noFixTime += elapsed;
                                                
					} else {
                                            
						// Fixes whose speed passes isWithin(3L) count as good, all others as poor.
						if (gps.getSpeedKmh().isWithin(3L)) {
							goodFixTime += elapsed;                                                        

						} else {
							poorFixTime += elapsed;
						}

						// STORE POINT
						earthPosition = gps.getPosition();

						if (earthPosition == null) {
							GpsTrackLive.log((byte) 5, "Track.run: earthPosition == null");
							continue;
						}
							
						// On the first fix the step is measured from the fix itself, adding
						// nothing.
						if (lastPosition == null) {
							lastPosition = earthPosition;                                                        
						}
							
						// the distance since last check
						distance = lastPosition.distanceTo(earthPosition);
                                                
						lastPosition = earthPosition;
						// Steps failing isWithin(100L) are left out of the total but still move
						// lastPosition on.
						if (distance.isWithin(100L)) this.distance = this.distance.add(distance);
						
						// The first fix becomes the reference for the distance since the last sent
						// point.
						if (lastPointEarthPosition == null) {
							GpsTrackLive.log((byte) 5, "Track.run: lastPointEarthPosition == null");
							lastPointEarthPosition = earthPosition;
						}

						// the distance since last point added
						distance = lastPointEarthPosition.distanceTo(earthPosition);
						// Only logged; the point is still stored and sent.
						if (!distance.isWithin(10000L)) { // more than 10km(!)
							GpsTrackLive.log((byte) 3, "Track.run: distance > 10000");
						}

                                                int correctedTS;

                                                // The system clock plus the GPS offset is preferred;
                                                // e.g. timeDiff 10 and time 990000 ms give 1000.
                                                if (!systemTimeBroken && timeFromSatSystem == true) {                                                   //we got  time from GPS                                                    
                                                    correctedTS =timeDiff+(int)(time/1000);
                                                 }else { //otherwise use the time reported by the GPS
                                                    correctedTS =(int)gps.getUnixTime();
                                                }
                                                
						FieldElement longitude = earthPosition.getLongitude();
						FieldElement latitude  = earthPosition.getLatitude();
						short altitudeData = 0;
                                                // Altitudes are clamped at zero and then filtered; a
                                                // rejected value is replaced by the last accepted
                                                // one without moving its timestamp, so the next rate
                                                // check spans a longer time.
                                                if (gps.isUsable()) {
                                                    altitudeData = (short)gps.getAltitude().toLong();
                                                    if (altitudeData < 0) {
                                                            altitudeData = 0;
                                                    }
                                                    //reject implausible altitudes: above 8000m with a jump over 1000m, or a climb rate above 30m/s
                                                    if (
                                                    (altitudeData > 8000 && Math.abs(altitudeData - altitudeDataTmpAltitude) >1000)
                                                    ||
                                                    (altitudeDataTmpAltitude != 0 &&
                                                    !(correctedTS == altitudeDataTmpTime)
                                                    && Math.abs(altitudeData - altitudeDataTmpAltitude) / Math.abs(correctedTS - altitudeDataTmpTime) > 30 //30m/s									
                                                    )
                                                    ) {
                                                        altitudeData= altitudeDataTmpAltitude;
                                                                                                                    
                                                    } else {         
                                                        altitudeDataTmpAltitude = altitudeData;
                                                        altitudeDataTmpTime = correctedTS;
                                                                                                                    
                                                    }
                                                } else {//use last
                                                    // Without a usable reading the last accepted
                                                    // altitude is reused, or 0 if none yet.
                                                    altitudeData= altitudeDataTmpAltitude;

                                                }


                                                // Every fix cycle writes a point to the store,
                                                // whatever the send interval.
                                                trackFile.addPoint(correctedTS, longitude, latitude, altitudeData);

    
		  
                // send points only once per send interval
                                        
                                        if (time - lastPointTime < sendInterval) {
                                            //resend login on schedule while not logged in
                                            if (GpsTrackLive.positionPoller.loggedIn == false) {
                                                // Delays in seconds before each resend; e.g. with
                                                // loginResends at 2 the next resend waits until
                                                // timeSinceLogin passes 300000 ms, and after seven
                                                // resends none follow.
                                                int[] sh={120,120,300,600,1800,1800,1800};//resend Login at
                                                if(((GpsTrackLive.positionPoller.loginResends) < sh.length) && (timeSinceLogin> (1000 * sh[(GpsTrackLive.positionPoller.loginResends)]))) {
                                                //time to resend
                                                    
                                                   GpsTrackLive.log((byte) 4, "Will resend Login information #" + GpsTrackLive.positionPoller.loginResends);
                                                    timeSinceLogin = 0;
                                                    GpsTrackLive.positionPoller.resendLogin();
                                                }
                                            }
                                            continue;
                                        }
                                        // The interval is measured from the last point taken, not
                                        // from the last successful send.
                                        lastPointTime = time;                                               


					// Moved only at interval points, so the 10 km check measures from the last
					// point taken.
					lastPointEarthPosition = earthPosition;

                                        // With tracking disabled, points are counted but not
                                        // encoded or sent.
                                        if (!settings.trackingEnabled) {
                                            pointCount++;
                                            continue;
                                         }
                                        
                                        //encode the point
                                        byte[] netBytes =null;
  
                                        try {
                                             // If encoding throws, netBytes stays null and the
                                             // check below skips the point.
                                             netBytes = PacketEncoder.encodePoint(
                                                            correctedTS, 
                                                            latitude, 
                                                            longitude, 
                                                            altitudeData,
                                                            (byte)gps.getSpeedKmh().toLong() ,
                                                            (short)gps.getCourse().toLong());
                                             
                                        } catch(Exception e) {
                                             GpsTrackLive.log((byte) 2, "Track.run: Exception 01:" + e.getMessage() );
                                        }                     
                                       
					try { 
                                        if(netBytes==null) {
                                            GpsTrackLive.log((byte) 2, "Track.run: netBytes is null "  );  
                                            continue;
                     		}		
						
                                        pendingPoints[pendingPointCount] = netBytes;                                        
                                								
							pendingPointCount++;
                                                        pointCount++;

                             GpsTrackLive.log((byte) 5, "Track.run: netPointsStoredTmp: "+ pendingPointCount  );
                     
					
					} catch(Exception e) {
                                        GpsTrackLive.log((byte) 2, "Track.run: Exception 02:" + e.getMessage() );
					}


					// Example: with pointsPerPacket 5, the first point goes out alone and later
					// points go out in blocks of five once a send has succeeded.
					if (pendingPointCount == pointsPerPacket || packetsSent==0) 	{                                                                                                
                                            // The last header byte is the point count minus one,
                                            // so a five-point block carries 4.
                                            byte[] data                = PacketBuilder.buildPacket((byte)0x01, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x01, (byte)(pendingPointCount-1));
                                            byte[] dataPack =
                                            PacketEncoder.encodeBlock(data,pendingPoints, pendingPointCount);
                                                                                                          
                                            GpsTrackLive.log((byte) 5, "Track.run: Send packet # " + packetsSent);

                                                // The session id and current sequence are saved
                                                // before the send is attempted.
                                                settings.trackSessionId = PacketBuilder.sessionId;
                                                settings.lastSequence = PacketBuilder.sequence;
                                                settings.lastTimestamp = (int)(System.currentTimeMillis() / 1000);
                                             
                                                //flush the settings
                                                settings.save();
                                                
                                            lastPacket = dataPack;
                                             // A failed block is not retried: its points are
                                             // dropped when the count is reset below, and only
                                             // lastPacket still holds them.
                                             boolean type = GpsTrackLive.positionPoller.send(dataPack);
                                            if (type ==true) { 
                                                packetsSent++;                                                        
                                            } else {
                                                failedPackets++;
                                            }
                                            pendingPointCount = 0;
                                    
        			}
					}
					
				} else {
					GpsTrackLive.log((byte) 4, "Track.run: gps is not ready, will wait ");
				}
			}
			
		} catch (InterruptedException e1) {
                   GpsTrackLive.log((byte) 2, "Track.run: Exception 03: " + e1.getMessage() );
            }
	}
    public static String getFileExtension(int format) {
        // Codes outside 0 to 8 throw an ArrayIndexOutOfBoundsException.
        return fileExts[format];
    }
    public static void writeTrack(int format, DataOutputStream out, String fileName, Gauge progress) throws java.io.IOException, javax.microedition.rms.RecordStoreException {
        // Delegates to TrackExporter with the same arguments.
        TrackExporter.writeTrack(format, out, fileName, progress);
    }

    /**
     * The result starts with a status digit: 0 and the server reply, 1 for a missing or empty
     * reply, 2 for an exception while uploading, 3 for an exception while closing, and 4 and the
     * code for a non-OK HTTP status.
     */
    public static String uploadTrack(int format, String fileName, Gauge progress,
                                     StringItem status, StringItem compStat) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        InputStream in = null;
        int httpCode;
        // status and compStat are used only for format 9, the compressed binary upload.
        if (format== 9) 
            status.setLabel("Preparing File");

        StringBuffer buffer;
        Settings settings = GpsTrackLive.getSettings();
        String result;
        try {
        String boundary = "AaB03x";
        String postStr = "";
        
        // Each form field is preceded by a boundary line; formField writes only the part header
        // and value.
        postStr += "--" + boundary + "\r\n";
        postStr += formField("platform", GpsTrackLive.getPlatform());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("gps", settings.getBtName());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("format", formatNames[format]);
        postStr += "--" + boundary + "\r\n";
        // Entries 5, 7 and 8 of the store info are sent as the session id, track id and first
        // timestamp.
        int[] points = TrackStore.getStoreInfo(fileName);
            int sessionId = points[5];
            int trackId = points[7];
        int startTime = points[8];
            postStr += formField("trackID", Integer.toString(trackId));
            postStr += "--" + boundary + "\r\n";
            postStr += formField("sessionID", Integer.toString(sessionId));
            postStr += "--" + boundary + "\r\n";
            postStr += formField("firstTM", Integer.toString(startTime));
            postStr += "--" + boundary + "\r\n";

        postStr += formField("programName", settings.getAppName());
        postStr += "--" + boundary + "\r\n";
        
        postStr += formField("programVersion", settings.getVersion());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("gliderType", Integer.toString(settings.gliderType));
        postStr += "--" + boundary + "\r\n";
        postStr += formField("gliderName", settings.gliderName);
        postStr += "--" + boundary + "\r\n";
        postStr += formField("liveUserID", Integer.toString(settings.getUserId()));
        postStr += "--" + boundary + "\r\n";
        postStr += formField("liveUsername", settings.getUserName());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("op", "submit");
        postStr += "--" + boundary + "\r\n";
        postStr += formField("leonardoServer", Integer.toString(settings.getLeonardoServer()));

        postStr += "--" + boundary + "\r\n";
        postStr += formField("username", settings.getUserName());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("password", settings.getUserPassword());
        postStr += "--" + boundary + "\r\n";
        postStr += formField("compressed", "1");
        postStr += "--" + boundary + "\r\n";
        byte[] compressedData = null;        
        String postStr2 = null;

        int postDataLength = 0;
        // Format 9 adds a file part whose header ends here, with the compressed bytes written
        // after it and postStr2 closing the form.
        if (format== 9) {
            // binary compressed format: attach the track file
            String uploadName = fileName.replace(' ','_');
            uploadName = uploadName.replace(':','_');
            postStr += "Content-Disposition: form-data; name=\"file\"; filename=\"" + uploadName + "\"\r\n";
            postStr += "Content-Type: application/octet-stream\r\n";
            postStr += "\r\n";
            // If no points load, the file part is sent empty.
            byte[] data = TrackExporter.loadTrackPoints(fileName, progress, compStat);
            if (data != null) {
                status.setLabel("Compressing File");
                compStat.setLabel("Track Size: "+InputValidator.formatSize(data.length));
                progress.setValue(0);
                InputValidator.setProgressMax(data.length);
                // The compressor reports its progress through this shared static gauge.
                Compressor.progress = progress;        
                compressedData = Compressor.compress(data);
                compStat.setLabel("Compressed Size: "+InputValidator.formatSize(compressedData.length));
                
                status.setLabel("Uploading File");
                progress.setMaxValue(Gauge.INDEFINITE);
                progress.setValue(Gauge.CONTINUOUS_RUNNING);
            }
            postStr2 = ("\r\n");
            postStr2 += "--" + boundary + "--\r\n";
            
            // Content-Length is the byte count of both strings plus the compressed data, which
            // matches exactly what is written below.
            postDataLength = postStr.getBytes().length + postStr2.getBytes().length;
            if (compressedData != null) {
                postDataLength += compressedData.length;
            }
        } else {
            // Other formats send only the metadata fields, closed with the final boundary.
            progress.setMaxValue(Gauge.INDEFINITE);
            progress.setValue(Gauge.CONTINUOUS_RUNNING);
            
            postStr += "--" + boundary + "--\r\n";
            postStr2 = null;
            postDataLength = postStr.getBytes().length;
        }
        GpsTrackLive.log((byte) 6, "Track.writeHttp postStr length: " + postStr.length());
        GpsTrackLive.log((byte) 6, "Track.writeHttp postStr2: " + postStr2);
        GpsTrackLive.log((byte) 6, "Track.writeHttp postDataLength: " + String.valueOf(postDataLength));
        GpsTrackLive.log((byte) 6, "Track.writeHttp compressedData: " + (compressedData != null ? compressedData.length : 0));
        
        String sport = "";
        // The alternate setting sends the request to port 81.
        if (settings.usesAlternatePort()) sport = ":81";
        connection = (HttpConnection)Connector.open("http://" + settings.getWebsite() + sport + "/client.php");
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Content-Length", String.valueOf(postDataLength));
        connection.setRequestProperty("Host", settings.getWebsite());
        
        out = new DataOutputStream(connection.openDataOutputStream());
        out.write(postStr.getBytes());
        if (compressedData != null) {
            out.write(compressedData);
        }
        if (postStr2 != null) {
            out.write(postStr2.getBytes());
        }
        // The body is closed before the response code is read.
        out.close();
        
        if ((httpCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
            result = "4:HTTP POST Failed with Code " + httpCode;
	} else {
		buffer = new StringBuffer();
                int count;
                
                try{
		in = connection.openDataInputStream();} catch(Exception e) {                
                    GpsTrackLive.log((byte) 2, "Track.writeHttp Exception opening input stream: " + e.getMessage());
              
                }
                 
                if (in != null) {
                 
                 // Reads one byte at a time and casts each to a char, so multi-byte characters
                 // become separate chars.
                 while ((count = in.read()) != -1) {
			buffer.append((char)count);
                    
		}
                
                // Replies of two characters or fewer count as no data.
                if (buffer.length() > 2) {
                result = "0:" + buffer.toString();
                return result;
                
                } else {
                result = "1:No data received from server";
                return result;
                }
                } else {
                result = "1:Could not read back the server response";
                return result;
                
                }
	}
	} catch (Exception e) {
            GpsTrackLive.log((byte) 2, "Track.writeHttp Exception1: " + e.getMessage());
            result = "2:Exception1: " + e.getMessage();
        } finally {
            // Any exception here returns code 3 from the finally block, overriding a result
            // already returned from the try, including a successful 0.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (connection != null) connection.close();
                System.gc();
            } catch (Exception ef) {
                GpsTrackLive.log((byte) 2, "Track.writeHttp Exception2: " + ef.getMessage());
                System.gc();
                return "3:Exception2: " + ef.getMessage();
            }
        }
        return result;
    }

    /**
     * Builds one multipart part header and value, ending in CRLF; a null value gives an empty
     * body. Example: ("op", "submit") yields the disposition line, a blank line, then "submit".
     */
    public static String formField(String name, String value) {
        String result = "";
        try {
            result = "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";
            if (value != null) {
                result += value;
            }
            result += "\r\n";
        } catch (Exception e) {
            GpsTrackLive.log((byte) 2, "Track.writeHttpParam: Exception:" + e.toString());
        }
        return result;
    }
}
