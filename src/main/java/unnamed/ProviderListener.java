package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * The JSR-179 listener of a GpsLocationProvider: it only queues what the provider reports (a
 * Location, or the new state as an Integer), so the provider's thread never runs app code.
 */
final class ProviderListener implements LocationListener {
    private final GpsLocationProvider owner;

    ProviderListener( final GpsLocationProvider owner ) {
        this.owner = owner;
    }

    public void locationUpdated( final LocationProvider provider, final Location location ) {
        // Runs on the provider's thread and only queues the location.
        this.owner.enqueue( location );
    }

    public void providerStateChanged( final LocationProvider provider, final int newState ) {
        // Wrapped in an Integer so the worker can tell a state from a Location.
        this.owner.enqueue( new Integer( newState ) );
    }
}
