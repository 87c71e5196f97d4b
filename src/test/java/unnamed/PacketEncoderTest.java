/*
 * Checks PacketEncoder's point layout. A stored point is 12 bytes: a 4-byte time, latitude and
 * longitude in 24 bits each at 46603 per degree, and a 2-byte altitude. A live point is the same
 * 12 bytes followed by the speed and half the course.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketEncoderTest {

	private static int int24(byte[] b, int i) {
		// Puts a zero low byte after the three bytes and reads an int. The arithmetic shift then
		// keeps the sign, so -11 × 46603 stays negative.
		return PacketEncoder.readInt(new byte[] {b[i], b[i + 1], b[i + 2], 0}, 0) >> 8;
	}

	@Test
	public void storedPointDecodes() {
		byte[] p = PacketEncoder.encodePoint(1234567890, new FieldElement(48), new FieldElement(-11), (short) 545);
		assertEquals(12, p.length);
		assertEquals(1234567890, PacketEncoder.readInt(p, 0));
		assertEquals(48 * 46603, int24(p, 4));
		assertEquals(-11 * 46603, int24(p, 7));
		assertEquals(545, PacketEncoder.readShort(p, 10));
	}

	@Test
	public void livePointAddsSpeedAndHalvedCourse() {
		FieldElement lat = new FieldElement(48), lon = new FieldElement(-11);
		byte[] stored = PacketEncoder.encodePoint(77, lat, lon, (short) 545);
		byte[] live = PacketEncoder.encodePoint(77, lat, lon, (short) 545, (byte) 36, (short) 300);
		byte[] head = new byte[12];
		System.arraycopy(live, 0, head, 0, 12);
		assertArrayEquals(stored, head);
		// Halving turns course 300 into 150, which fits in one byte.
		assertArrayEquals(new byte[] {36, (byte) 150}, new byte[] {live[12], live[13]});
	}
}
