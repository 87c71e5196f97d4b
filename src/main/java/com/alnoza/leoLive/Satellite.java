package com.alnoza.leoLive;

import unnamed.PolarPosition;

/**
 * A satellite in view: PolarPosition with its PRN, its signal strength and whether the fix uses it.
 */
public final class Satellite extends PolarPosition {
    /**
     * Fields stay package-private and are set from within this package; all start at zero or
     * false.
     */
    int prn = 0;
    boolean active = false;
    int snr = 0;

    public final int getPrn() {
        return this.prn;
    }

    public final int getSignalStrength() {
        return this.snr;
    }

    public final boolean isActive() {
        return this.active;
    }
}
