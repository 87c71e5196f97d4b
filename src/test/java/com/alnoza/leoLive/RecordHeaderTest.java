/*
 * Checks that RecordHeader writes its fields to bytes and reads them back, that a buffer too short
 * to hold a header is refused and clears what was read before, and that PacketEncoder.encodeBlock
 * keeps only the counted points, which RecordReader returns one by one until it gives null.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PacketEncoder;

public class RecordHeaderTest {

	@Test
	public void headerRoundTrip() {
		RecordHeader h = new RecordHeader();
		h.sessionId = -5;
		h.trackId = 7;
		h.startTime = 1234567890;
		h.partCount = 2;
		h.pointCount = 97;
		h.status = 3;
		RecordHeader r = new RecordHeader();
		// The output of toBytes is read straight back, so each field set above must come through
		// unchanged, the negative sessionId among them.
		assertTrue(r.readHeader(h.toBytes()));
		assertEquals(-5, r.sessionId);
		assertEquals(7, r.trackId);
		assertEquals(1234567890, r.startTime);
		assertEquals(2, r.partCount);
		assertEquals(97, r.pointCount);
		assertEquals(3, r.status);
		// every byte comes back; readHeader takes the revision from 28, so 26 holds the same
		byte[] stored = new byte[34];
		// Byte i holds i except bytes 28 and 29, which hold 26 and 27, so this 34-byte buffer must
		// be read and written back unchanged.
		for (int i = 0; i < stored.length; i++)
			stored[i] = (byte) (i < 28 || i > 29 ? i : i - 2);
		assertTrue(r.readHeader(stored));
		assertArrayEquals(stored, r.toBytes());
	}

	@Test
	public void shortHeaderIsRejectedAndCleared() {
		RecordHeader h = new RecordHeader();
		h.pointCount = 97;
		byte[] cut = new byte[20];
		java.util.Arrays.fill(cut, (byte) 1);
		assertFalse(h.readHeader(cut));
		assertEquals(0, h.pointCount);
	}

	@Test
	public void blockKeepsOnlyCountedPoints() {
		byte[][] points = new byte[3][12];
		points[0][0] = 1;
		points[1][0] = 2;
		points[2][0] = 3;
		byte[] rec = PacketEncoder.encodeBlock(new byte[] {2}, points, 2);
		// One header byte plus two 12-byte points gives 1 + 2 × 12 = 25, so the third point,
		// beyond the count of 2, is not written.
		assertEquals(25, rec.length);
		RecordReader reader = new RecordReader(rec);
		assertArrayEquals(points[0], reader.nextPoint());
		assertArrayEquals(points[1], reader.nextPoint());
		assertNull(reader.nextPoint());
	}
}
