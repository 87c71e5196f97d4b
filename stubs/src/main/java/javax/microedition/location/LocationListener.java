// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationListener.
package javax.microedition.location;

/** Receives the periodic locations and the state changes of a LocationProvider. */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
