package com.alnoza.leoLive;

import unnamed.CurvePoint;

/**
 * CurvePoint with a position index, a count and an active flag.
 */
public final class TrackStatus extends CurvePoint {
    int index = 0;
    int count = 0;
    boolean active = false;

    public final int getCount() {
        return this.count;
    }

    public final boolean isActive() {
        return this.active;
    }
}
