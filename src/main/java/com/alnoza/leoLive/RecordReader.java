/*
 * Walks one stored record laid out as a count byte followed by 12-byte points. Each nextPoint call
 * hands out a fresh copy of the next point until the count is reached, then returns null.
 */
package com.alnoza.leoLive;

public final class RecordReader {
    byte[] data = null;
    int pointCount = 0;
    int readIndex = 0;

    RecordReader(byte[] buffer) {
        this.data = buffer;
        this.pointCount = this.data[0];
    }

    public final byte[] nextPoint() {
        if(this.readIndex < this.pointCount) {
            byte[] buffer = new byte[12];
            // Point n starts at byte 1 + 12n, so with readIndex 2 the copy spans bytes 25 to 36.
            short pos = (short)(1 + this.readIndex * 12);

            for(int i = 0; i < 12; ++i) {
                buffer[i] = this.data[pos + i];
            }

            ++this.readIndex;
            return buffer;
        } else {
            return null;
        }
    }
}
