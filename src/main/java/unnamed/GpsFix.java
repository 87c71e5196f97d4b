package unnamed;

/**
 * A position sample: coordinate, speed, heading, timestamp, validity flag and label.
 */
public class GpsFix {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final boolean valid;
    /** The NMEA sentences the sample was computed from, or null. */
    private String extraInfo;

    /** An invalid sample: no coordinate, speed and course unknown. */
    public GpsFix() {
        this( null, Float.NaN, Float.NaN, 0L, false );
    }

    /** A valid sample; speed in m/s, course in degrees, timestamp in ms since 1970 UTC. */
    public GpsFix( final QualifiedCoordinates coordinates, final float speed, final float course, final long timestamp ) {
        this( coordinates, speed, course, timestamp, true );
    }

    private GpsFix( final QualifiedCoordinates coordinates, final float speed, final float course, final long timestamp, final boolean valid ) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.valid = valid;
    }

    public void setNmea( final String nmea ) {
        this.extraInfo = nmea;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return this.coordinates;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float getCourse() {
        return this.course;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

}
