// Stand-in for a phone's internal GPS behind JSR-179, not part of the app: the provider that
// javax.microedition.location.LocationProvider.getInstance returns. It replays the NMEA file of
// NmeaReplay in real time, one epoch a second, and hands each epoch to its listener as a Location
// whose NMEA extra info ("application/X-jsr179-location-nmea") holds the epoch's sentences.
package standin;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class InternalGps extends LocationProvider implements Runnable {
    /** Seconds between locations when the listener asks for the default interval (-1). */
    private static final int DEFAULT_INTERVAL = 1;
    /** Metres of horizontal error per unit of HDOP (a usual user range error). */
    private static final float METRES_PER_HDOP = 5f;
    private static final float METRES_PER_SECOND_PER_KNOT = 0.514444f;

    private static final Set<InternalGps> RUNNING = new HashSet<>();

    private final NmeaReplay replay;
    /** The replay starts at the first epoch when the provider is made. */
    private final long startSecond = System.currentTimeMillis() / 1000;
    private LocationListener listener;
    private int interval;
    private Thread worker;
    /** The last state told to the listener. */
    private int state = AVAILABLE;

    private InternalGps(NmeaReplay replay) {
        this.replay = replay;
    }

    /**
     * Out of service (LocationException) when the NMEA file cannot be read; null when the file
     * lacks what the criteria require (GGA for altitude, RMC for speed and course).
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        NmeaReplay replay;
        try {
            replay = NmeaReplay.load();
        } catch (IOException e) {
            throw new LocationException("stand-in GPS out of service: " + e);
        }
        // Only altitude and speed/course are checked against the criteria; accuracy, cost and
        // power consumption are ignored, where JSR-179 gives null for any criteria it cannot meet.
        if (criteria != null && ((criteria.isAltitudeRequired() && !replay.hasAltitude())
                || (criteria.isSpeedAndCourseRequired() && !replay.hasSpeedAndCourse()))) {
            return null;
        }
        return new InternalGps(replay);
    }

    /** Stops every provider that still sends to a listener (the MIDlet has ended). */
    public static void stopAll() {
        InternalGps[] running;
        synchronized (RUNNING) {
            running = RUNNING.toArray(new InternalGps[0]);
        }
        for (InternalGps gps : running) {
            gps.setLocationListener(null, -1, -1, -1);
        }
    }

    public int getState() {
        return stateOf(replay.epoch(epochIndex(System.currentTimeMillis()), System.currentTimeMillis()));
    }

    /**
     * timeout and maxAge are neither checked nor used; JSR-179 rejects them below -1 and, with an
     * interval set, above the interval.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge) {
        if (interval < -1) {
            throw new IllegalArgumentException("interval " + interval);
        }
        stopWorker();
        this.listener = listener;
        this.interval = interval == -1 ? DEFAULT_INTERVAL : interval;
        if (listener != null) {
            startWorker();
        }
    }

    /** Nothing waits on this provider but its listener's worker, which starts afresh. */
    public synchronized void reset() {
        stopWorker();
        if (listener != null) {
            startWorker();
        }
    }

    private void startWorker() {
        worker = new Thread(this, "stand-in internal GPS");
        worker.setDaemon(true);
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
        worker.start();
    }

    private void stopWorker() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        synchronized (RUNNING) {
            RUNNING.remove(this);
        }
    }

    /** Once a second: a state change is told at once, a location every interval seconds. */
    public void run() {
        Thread me = Thread.currentThread();
        LocationListener target;
        int every;
        synchronized (this) {
            target = listener;
            every = interval;
        }
        long tick = 0;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                String[] epoch = replay.epoch(epochIndex(now), now - now % 1000);
                int newState = stateOf(epoch);
                synchronized (this) {
                    if (worker != me) {
                        return;
                    }
                }
                try {
                    if (newState != state) {
                        state = newState;
                        target.providerStateChanged(this, newState);
                    }
                    if (every > 0 && tick % every == 0) {
                        target.locationUpdated(this, toLocation(epoch, now - now % 1000));
                    }
                } catch (RuntimeException e) {
                    // a failing listener must not end the receiver
                    e.printStackTrace();
                }
                tick++;
                Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            }
        } catch (InterruptedException e) {
            // stopped by setLocationListener or reset
        }
    }

    private long epochIndex(long millis) {
        return Math.max(0, millis / 1000 - startSecond);
    }

    private static int stateOf(String[] epoch) {
        for (String sentence : epoch) {
            String[] f = NmeaReplay.fields(sentence);
            String type = NmeaReplay.type(f);
            if (type.equals("RMC") && f.length > 2) {
                return f[2].equals("A") ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
            }
            if (type.equals("GGA") && f.length > 6 && !f[6].equals("0") && f[6].length() > 0) {
                return AVAILABLE;
            }
        }
        return TEMPORARILY_UNAVAILABLE;
    }

    /**
     * Position from RMC or GGA, altitude (above the ellipsoid: height above sea level plus geoid
     * separation) and HDOP from GGA, speed and course from RMC; a Location is valid when the epoch
     * has a fix. Its extra info is the epoch's sentences, each ended by CR LF.
     */
    private Location toLocation(String[] epoch, long timestamp) {
        double lat = Double.NaN;
        double lon = Double.NaN;
        float alt = Float.NaN;
        float hacc = Float.NaN;
        float speed = Float.NaN;
        float course = Float.NaN;
        StringBuilder nmea = new StringBuilder();
        for (String sentence : epoch) {
            nmea.append(sentence).append("\r\n");
            String[] f = NmeaReplay.fields(sentence);
            String type = NmeaReplay.type(f);
            if (type.equals("GGA") && f.length > 11) {
                lat = degrees(f[2], f[3], lat);
                lon = degrees(f[4], f[5], lon);
                hacc = number(f[8]) * METRES_PER_HDOP;
                alt = number(f[9]) + (f[11].length() > 0 ? number(f[11]) : 0f);
            } else if (type.equals("RMC") && f.length > 8) {
                lat = degrees(f[3], f[4], lat);
                lon = degrees(f[5], f[6], lon);
                speed = number(f[7]) * METRES_PER_SECOND_PER_KNOT;
                course = number(f[8]);
            }
        }
        boolean valid = stateOf(epoch) == AVAILABLE && !Double.isNaN(lat) && !Double.isNaN(lon);
        QualifiedCoordinates coordinates = valid
                ? new QualifiedCoordinates(lat, lon, alt, hacc, Float.NaN) : null;
        return new Location(coordinates, speed, course, timestamp, valid, nmea.toString()) {
        };
    }

    /** ddmm.mmmm (dddmm.mmmm) with its hemisphere as signed degrees; empty fields keep previous. */
    private static double degrees(String value, String hemisphere, double previous) {
        int dot = value.indexOf('.');
        if (value.length() == 0 || hemisphere.length() == 0 || dot < 3) {
            return previous;
        }
        double deg = Integer.parseInt(value.substring(0, dot - 2))
                + Double.parseDouble(value.substring(dot - 2)) / 60.0;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
    }

    private static float number(String value) {
        return value.length() == 0 ? Float.NaN : Float.parseFloat(value);
    }
}
