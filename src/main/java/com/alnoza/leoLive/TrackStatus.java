package com.alnoza.leoLive;

import unnamed.PolarPosition;

/**
 * PolarPosition with a position index, a count, a signal strength and an active flag.
 */
public final class TrackStatus extends PolarPosition {
    int index = 0;
    int count = 0;
    boolean active = false;
    int snr = 0;

    public final int getCount() {
        return this.index;
    }

    public final int getSignalStrength() {
        return this.snr;
    }

    public final boolean isActive() {
        return this.active;
    }
}
