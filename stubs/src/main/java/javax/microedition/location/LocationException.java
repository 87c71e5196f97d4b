// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException: the API is not
// served by MicroEmulator, so this stub carries only what the app and the stand-in GPS use.
package javax.microedition.location;

/** Thrown when a location provider cannot serve a request (spec: all providers out of service). */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
