// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider: the members the
// app calls, with the spec's state values. The only provider is the stand-in internal GPS
// (standin.InternalGps), which replays an NMEA file.
package javax.microedition.location;

/** A source of locations; getInstance returns one that meets the criteria. */
public abstract class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    /**
     * Returns null when no provider meets the criteria (null criteria: no requirements), and throws
     * when the provider is out of service.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return standin.InternalGps.getInstance(criteria);
    }

    public abstract int getState();

    /**
     * Sends a location every interval seconds (-1: the provider's default, 0: state changes only)
     * to the listener, and every state change; a null listener stops both.
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);

    /** Aborts the requests in progress; a set listener keeps receiving. */
    public abstract void reset();
}
