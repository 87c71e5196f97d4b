/*
 * Holds the fixed header of a stored track and converts it to and from bytes through
 * PacketEncoder. readHeader decodes fields from fixed offsets: ints at 0, 4, 8, 14 and 30, and
 * shorts at 12 and 18 through 28. toBytes encodes the same fields in that order and joins them. A
 * header starts zeroed and is then filled by readHeader; a failed read leaves it zeroed again.
 */
package com.alnoza.leoLive;

import unnamed.PacketEncoder;

public final class RecordHeader  {
    public  int sessionId;
    public   int trackId;
    public int startTime;
    public short partCount;
    public int pointCount;
    private short flags;
    public  short status;
    private short extra;
    private short spare;
    private short revision;
    private int reserved;
    private int trailer = 0;
    /**
     * Shared by every instance, one slot per encoded field. Each toBytes call overwrites all
     * twelve slots before joining them, so the result carries nothing from an earlier call.
     */
    private static byte[][] chunks = new byte[12][];

    RecordHeader() {
        reserved = 0;
        startTime = 0;
        trackId = 0;
        sessionId = 0;
        pointCount = 0;
        revision = 0;
        spare = 0;
        extra = 0;
        status = 0;
        flags = 0;
        partCount = 0;
    }

    /**
     * Returns false instead of throwing when any PacketEncoder read throws. The catch zeroes every
     * field, so a caller never sees a half-filled header, and TrackExporter treats false as an
     * unreadable track.
     */
    public final boolean readHeader(byte[] buffer) {
        try {
            this.sessionId = PacketEncoder.readInt(buffer, 0);
            this.trackId = PacketEncoder.readInt(buffer, 4);
            this.startTime = PacketEncoder.readInt(buffer, 8);
            this.partCount = PacketEncoder.readShort(buffer, 12);
            this.pointCount = PacketEncoder.readInt(buffer, 14);
            this.flags = PacketEncoder.readShort(buffer, 18);
            this.status = PacketEncoder.readShort(buffer, 20);
            this.extra = PacketEncoder.readShort(buffer, 22);
            this.spare = PacketEncoder.readShort(buffer, 24);
            this.revision = PacketEncoder.readShort(buffer, 26);
            this.revision = PacketEncoder.readShort(buffer, 28);
            this.trailer = PacketEncoder.readInt(buffer, 30);
            return true;
        } catch (Exception e) {
            this.trailer = 0;
            this.reserved = 0;
            this.startTime = 0;
            this.trackId = 0;
            this.sessionId = 0;
            this.pointCount = 0;
            this.revision = 0;
            this.spare = 0;
            this.extra = 0;
            this.status = 0;
            this.flags = 0;
            this.partCount = 0;
            return false;
        }
    }

    public final byte[] toBytes() {
        chunks[0] = PacketEncoder.encodeInt(this.sessionId);
        chunks[1] = PacketEncoder.encodeInt(this.trackId);
        chunks[2] = PacketEncoder.encodeInt(this.startTime);
        chunks[3] = PacketEncoder.encodeShort(this.partCount);
        chunks[4] = PacketEncoder.encodeInt(this.pointCount);
        chunks[5] = PacketEncoder.encodeShort(this.flags);
        chunks[6] = PacketEncoder.encodeShort(this.status);
        chunks[7] = PacketEncoder.encodeShort(this.extra);
        chunks[8] = PacketEncoder.encodeShort(this.spare);
        chunks[9] = PacketEncoder.encodeShort(this.revision);
        // The short at 28, which readHeader takes as the revision, holds it too.
        chunks[10] = PacketEncoder.encodeShort(this.revision);
        chunks[11] = PacketEncoder.encodeInt(this.trailer);
        byte[] buffer = PacketEncoder.concat(chunks);
        return buffer;
    }
}
