package unnamed;

/**
 * A coordinate of a GpsFix: latitude and longitude in degrees, altitude in metres, and the
 * horizontal and vertical accuracy in metres (NaN when unknown).
 */
public final class QualifiedCoordinates {
    /**
     * All fields are final and set once, so an instance never changes.
     */
    private final double latitude;
    private final double longitude;
    private final float altitude;
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    /**
     * Values are stored as given, with no range check; NaN passes through.
     */
    public QualifiedCoordinates( final double latitude, final double longitude, final float altitude, final float horizontalAccuracy, final float verticalAccuracy ) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getAltitude() {
        return this.altitude;
    }
}
