package unnamed;

import java.util.Vector;

/** A first-in first-out queue between the provider's thread and GpsLocationProvider's worker. */
final class LocationQueue {
    private final Vector items = new Vector();

    synchronized void put( final Object item ) {
        this.items.addElement( item );
        this.notify();
    }

    /** Waits until an item is there and removes it. */
    synchronized Object take() throws InterruptedException {
        // A loop, not an if, so a wakeup with nothing queued waits again.
        while ( this.items.isEmpty() ) {
            this.wait();
        }
        // Items leave in the order put added them.
        final Object item = this.items.elementAt( 0 );
        this.items.removeElementAt( 0 );
        return item;
    }
}
