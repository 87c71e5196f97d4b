/*
 * Adapts a JSR-179 LocationProvider to the program's LocationSource. create picks a provider from
 * LocationCriteria, and setListener registers a ProviderListener that feeds the shared queue
 * through enqueue. A worker thread in run takes each queued entry in order. Integer entries become
 * state callbacks and Location entries become GpsFix callbacks on the current LocationListener, so
 * listener code runs on that worker and not on the provider's thread. Each setListener call
 * interrupts the old worker and starts a fresh one, and reset tears the registration down.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

final class GpsLocationProvider extends LocationSource implements Runnable {
    private final LocationProvider provider;
    /**
     * Carries provider callbacks to the worker: provider states arrive as Integer and fixes as
     * Location objects, and run takes them in arrival order.
     */
    private final LocationQueue queue = new LocationQueue();
    private LocationListener listener;
    /**
     * Created here but started only in setListener; setListener and reset interrupt it so that run
     * returns.
     */
    private Thread thread = new Thread(this);
    /**
     * Set true when the provider reports AVAILABLE during setListener, and no code here clears it.
     * While true, a temporarily-unavailable state makes run wait and then reset the provider.
     */
    private boolean active = false;
    /**
     * Last provider state seen by the worker, as a JSR-179 constant. It starts at 2
     * (TEMPORARILY_UNAVAILABLE), so getState reports 2 until a state or a valid fix arrives.
     */
    private int fixState = 2;
    private int interval;
    private int timeout;
    private int maxAge;

    /**
     * Returns null when no provider matches the criteria, and rethrows a LocationException as a
     * GpsException with the same message.
     */
    public static LocationSource create ( final LocationCriteria locationCriteria ) throws GpsException {
        try {
            Criteria criteria = new Criteria();
            criteria.setSpeedAndCourseRequired( locationCriteria.isSpeedAndCourseRequired() );
            criteria.setAltitudeRequired( locationCriteria.isAltitudeRequired() );
            // the preferred power mode is always "no requirement"
            int prefMode = 0;
            switch ( prefMode ) {
                case 0:
                    prefMode = Criteria.NO_REQUIREMENT;
                    break;
                case 1:
                    prefMode = Criteria.POWER_USAGE_LOW;
                    break;
                case 2:
                    prefMode = Criteria.POWER_USAGE_MEDIUM;
                    break;
                case 3:
                    prefMode = Criteria.POWER_USAGE_HIGH;
                    break;
            }
            criteria.setPreferredPowerConsumption( prefMode );
            LocationProvider provider = LocationProvider.getInstance( criteria );
            if ( provider == null ) {
                return null;
            }
            return new GpsLocationProvider( provider );
        } catch ( LocationException e ) {
            throw new GpsException( e.getMessage() );
        }
    }

    private GpsLocationProvider ( final LocationProvider provider ) {
        super();
        this.provider = provider;
    }

    /**
     * The result of provider.getState() is dropped; the value returned is the last state delivered
     * through the queue, mapped by mapFixState.
     */
    public final int getState () {
        provider.getState();
        return mapFixState( this.fixState );
    }

    /**
     * Only interval reaches the provider; timeout and maxAge are stored and sent as -1, the
     * JSR-179 default.
     */
    public final void setListener  ( final LocationListener listener, final int interval, final int timeout, final int maxAge ) {
        this.listener = listener;
        this.interval = interval;
        this.timeout = -1;
        this.maxAge = -1;
        GpsTrackLive.log((byte) 6, "setLocationListener: #1");

        if ( provider.getState() == LocationProvider.AVAILABLE ) {
            this.active = true;
        }

        // The old worker is interrupted so that run returns through its InterruptedException
        // handler before a new worker is started.
        if ( this.thread.isAlive() ) {
            this.thread.interrupt();
        }
        GpsTrackLive.log((byte) 6, "setLocationListener: #2");
        // A null listener only detaches from the provider and starts no new worker, so nothing
        // further is delivered.
        if ( listener == null ) {

            this.provider.setLocationListener( null, interval, -1, -1 );
            GpsTrackLive.log((byte) 6, "setLocationListener: #3a");
            return;
        } else {
            try {
                // Each new listener starts from TEMPORARILY_UNAVAILABLE until the provider reports
                // otherwise.
                this.fixState = 2;
                GpsTrackLive.log((byte) 6, "setLocationListener: #3b1");

                this.provider.setLocationListener( new ProviderListener( this  ), interval, -1, -1 );
                GpsTrackLive.log((byte) 6, "setLocationListener: #3b2");

                // A Thread can be started only once, so a second listener (a reconnect) gets a new
                // worker.
                ( this.thread = new Thread( this ) ).start();
            } catch( Exception e ) {
                 // Registration failures are only logged, and the listener field stays set.
                 GpsTrackLive.log((byte) 6, "setLocationListener exception :"+e.toString());
            }
        }
    }

    /**
     * Re-registers with the stored interval, timeout and maxAge after the provider reset, so a
     * listener that is still set keeps getting callbacks.
     */
    private void resetProvider () {
        this.provider.reset();
        if ( this.listener != null ) {
            this.provider.setLocationListener( new ProviderListener( this ), this.interval, this.timeout, this.maxAge );
        }
    }

    /**
     * Order matters: the provider is reset and re-registered first, then setListener(null) clears
     * the listener and detaches it, which leaves no callbacks and an interrupted worker.
     */
    public final void reset () {
        this.resetProvider();
        this.setListener( null, -1, -1, -1 );
        this.thread.interrupt();
    }

    public final void run() {
        try {
            while ( true ) { 
                final Object entity = this.queue.take();
                if ( entity instanceof Integer ) {

                    final int state = ( (Integer) entity ).intValue();
                    this.notifyState( state );
                    // If the provider was available at setListener and now reports temporarily
                    // unavailable, the worker sleeps interval seconds, at least 1, and resets the
                    // provider if it is still unavailable. For example, interval 5 sleeps 5000 ms
                    // and interval 0 or -1 sleeps 1000 ms. No queue entries are handled during the
                    // wait.
                    if ( this.active && state == 2 ) {

                        Thread.sleep( ( ( this.interval > 0 ) ? this.interval : 1 ) * 1000 );
                        if ( this.provider.getState() == LocationProvider.TEMPORARILY_UNAVAILABLE ) {
                            this.resetProvider();
                        }
                    }
                } else {
                    final Location location = (Location) entity;
                    // A valid fix shows the provider is working, so AVAILABLE is reported before
                    // the fix whenever the last state was anything else.
                    if ( this.fixState != 1 && location.isValid() ) {
                        this.notifyState( 1 );
                    }
                    final LocationListener listener = this.getListener();
                    if ( listener != null ) {
                        final GpsFix fix = map( location );
                        // Listener exceptions are swallowed so that one failing callback does not
                        // end the worker loop.
                        try {
                            listener.onFix( fix );
                        } catch ( Throwable e ) { }
                    }
                }
            }
        } catch ( InterruptedException e2 ) {
            // An interruption from setListener or reset ends the worker here.
            return;
        }
    }

    /** Called by ProviderListener on the provider's thread. */
    final void enqueue ( final Object entity ) {
        this.queue.put( entity );
    }

    private LocationListener getListener () {
        return this.listener;
    }

    /**
     * The state is recorded before the listener is notified, so getState and the fix check in run
     * see it even when no listener is set.
     */
    private void notifyState ( final int fixState ) {
        this.fixState = fixState;
        LocationListener listener = this.getListener();
        if ( listener != null ) {
            final int state = mapFixState( fixState );
            try {
                listener.onState( state );
            } catch ( Throwable e ) { }
        }
    }

    /**
     * Maps JSR-179 states to the program's codes, which use the same numbers: AVAILABLE 1,
     * TEMPORARILY_UNAVAILABLE 2, OUT_OF_SERVICE 3. Any other value gives -1.
     */
    private static int mapFixState ( final int fixState ) {
        switch ( fixState ) {
            case LocationProvider.AVAILABLE:
                return 1;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return 2;

            case LocationProvider.OUT_OF_SERVICE:
                return 3;

            default:              
                return -1;
        }
    }

    /**
     * A valid Location becomes a full GpsFix with coordinates, speed, course, timestamp and the
     * provider's NMEA extra info. An invalid one becomes an empty GpsFix with no NMEA, and null
     * gives null.
     */
    private static GpsFix map ( Location location ) {
        if ( location != null ) {
            if ( location.isValid() ) {
                final GpsFix rtn = new GpsFix( map( location.getQualifiedCoordinates() ), location.getSpeed(), location.getCourse(), location.getTimestamp() );
                rtn.setNmea( location.getExtraInfo( "application/X-jsr179-location-nmea" ) );
                return rtn;
            } else {
                GpsFix fix = new GpsFix();
                fix.setNmea( null );
                return fix;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies the JSR-179 coordinates into the program's own QualifiedCoordinates type and passes
     * null through.
     */
    private static unnamed.QualifiedCoordinates map ( QualifiedCoordinates qc ) {
        if ( qc == null ) {
            return null;
        } else {
            return new unnamed.QualifiedCoordinates( qc.getLatitude(), qc.getLongitude(), qc.getAltitude(), qc.getHorizontalAccuracy(), qc.getVerticalAccuracy() );
        }
    }
}
