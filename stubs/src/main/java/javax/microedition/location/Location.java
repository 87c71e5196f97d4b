// Stand-in for JSR-179 (Location API) javax.microedition.location.Location: the members the app
// reads; providers (the stand-in GPS) build it through the protected constructor.
package javax.microedition.location;

/** One location result: coordinates, speed, course, time, validity and the provider's extra info. */
public class Location {
    /** The MIME type of the NMEA sentences a location was computed from. */
    static final String NMEA_MIME_TYPE = "application/X-jsr179-location-nmea";

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final boolean valid;
    private final String nmea;

    /**
     * @param coordinates null for an invalid location
     * @param speed ground speed in m/s, NaN when unknown
     * @param course degrees from true north, NaN when unknown
     * @param timestamp milliseconds since 1970-01-01 UTC
     * @param nmea the NMEA sentences behind this location, null when there are none
     */
    protected Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp,
            boolean valid, String nmea) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.valid = valid;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Only the NMEA type is known; other MIME types give null, as the spec allows. */
    public String getExtraInfo(String mimetype) {
        if (NMEA_MIME_TYPE.equalsIgnoreCase(mimetype)) {
            return nmea;
        }
        return null;
    }
}
