// Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates: only the
// members the app and the stand-in GPS use.
package javax.microedition.location;

/** Coordinates with their accuracy: horizontal and vertical, in metres (NaN when unknown). */
public class QualifiedCoordinates extends Coordinates {
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        if (horizontalAccuracy < 0 || verticalAccuracy < 0) {
            throw new IllegalArgumentException("negative accuracy");
        }
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
