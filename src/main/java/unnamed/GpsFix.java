package unnamed;

/**
 * A position sample: coordinate, speed, heading, timestamp, validity flag and label.
 */
public interface GpsFix {
    GpsPoint getCoordinate();

    float getSpeed();

    float getHeading();

    long getTime();

    boolean isValid();

    String getLabel();

}
