/*
 * Builds byte packets in big-endian order: a text packet made of a PacketBuilder header, the text
 * and a '#' terminator; two layouts of a timed position record; readers for 4- and 2-byte values;
 * and generic concatenation. The two position encoders fill shared static part arrays, and concat
 * then copies them into a fresh array. Each call overwrites the parts left by the previous one.
 */
package unnamed;

public final class PacketEncoder {
    /**
     * Scratch parts for the six-field record, overwritten on every call.
     */
    private static byte[][] packetParts = new byte[6][];
    /**
     * Scratch parts for the four-field record, overwritten on every call.
     */
    private static byte[][] fieldParts = new byte[4][];

    /**
     * The '#' is appended before conversion, so it is the last byte of the packet. getBytes uses
     * the platform default encoding, and the PacketBuilder header comes first.
     */
    public static byte[] encodeText(String s) {
        s = new StringBuffer(String.valueOf(s)).append("#").toString();
        byte[] textBytes = s.getBytes();
        byte[] header = PacketBuilder.buildPacket((byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 1, (byte) 1);
        byte[] result = new byte[textBytes.length + header.length ];
        for (int i = 0; i < header.length; i++)
            result[i] = header[i];

        for (int i = 0; i < textBytes.length; i++)
            result[i + header.length] = textBytes[i];

        return result;
    }

    /**
     * Record layout: 4-byte time, the two values in their own toBytes encodings, 2-byte altitude,
     * 1-byte speed and 1-byte course. A course of 359 is stored as 179.
     */
    public static byte[] encodePoint(int time, FieldElement firstValue, FieldElement secondValue, short altitude,
                                     byte speedKmh, short course) {
        packetParts[0] = encodeInt(time);
        packetParts[1] = firstValue.toBytes();
        packetParts[2] = secondValue.toBytes();
        packetParts[3] = encodeShort(altitude);
        packetParts[4] = new byte[]{speedKmh};
        // The course is halved with integer division, then cut to one byte, so its range is lost
        // above 255 * 2.
        packetParts[5] = new byte[]{(byte) (course / 2)};
        byte[] packet = concat(packetParts);
        return packet;
    }

    /**
     * Fixed 12-byte layout: 4-byte time, then each value times 46603 kept to its low 24 bits as 3
     * big-endian bytes, then 2-byte altitude. A value of 2 scales to 93206 (0x016C16) and is
     * written as 01 6C 16; bits above 24 are dropped.
     */
    public static byte[] encodePoint(int time, FieldElement firstValue, FieldElement secondValue, short altitude) {
        fieldParts[0] = encodeInt(time);
        fieldParts[1] = new byte[3];
        fieldParts[2] = new byte[3];
        int j = (int) (firstValue.multiply(46603L).toLong());
        fieldParts[1][0] = (byte) (j >> 16 & 0xff);
        fieldParts[1][1] = (byte) (j >> 8 & 0xff);
        fieldParts[1][2] = (byte) (j & 0xff);
        j = (int) (secondValue.multiply(46603L).toLong());
        fieldParts[2][0] = (byte) (j >> 16 & 0xff);
        fieldParts[2][1] = (byte) (j >> 8 & 0xff);
        fieldParts[2][2] = (byte) (j & 0xff);
        fieldParts[3] = encodeShort(altitude);
        byte[] packet = concat(fieldParts);
        return packet;
    }

    /**
     * Big-endian reader that needs four bytes from i onward. Masking each shifted byte stops sign
     * extension from spreading, so bytes FF 00 00 01 give 0xFF000001.
     */
    public static int readInt(byte[] data, int i) {
        int j = data[i] << 24 & 0xff000000;
        j |= data[i + 1] << 16 & 0xff0000;
        j |= data[i + 2] << 8 & 0xff00;
        return j | data[i + 3] & 0xff;
    }

    /**
     * Big-endian 2-byte reader, the inverse of encodeShort; bytes 80 00 give -32768.
     */
    public static short readShort(byte[] data, int i) {
        int j = data[i] << 8 & 0xff00;
        return (short) (j | data[i + 1] & 0xff);
    }

    /**
     * Big-endian, most significant byte first; the inverse of readInt.
     */
    public static byte[] encodeInt(int i) {
        return new byte[]{(byte) (i >>> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /**
     * Two passes: the first sums the part lengths to size the result, the second copies the parts
     * in order.
     */
    public static byte[] concat(byte[][] parts) {
        int i = 0;
        for (int k = 0; k < parts.length; k++)
            i += parts[k].length;

        byte[] result = new byte[i];
        int j = 0;
        for (int l = 0; l < parts.length; l++)
            for (int m = 0; m < parts[l].length; m++) {
                result[j] = parts[l][m];
                j++;
            }

        return result;
    }

    /**
     * Like concat, but puts head first and uses only the first i parts. i must not exceed
     * parts.length, and parts beyond i are ignored.
     */
    public static byte[] encodeBlock(byte[] head, byte[][] parts, int i) {
        int j = head.length;
        int k = 0;
        for (int n = 0; n < i; n++)
            k += parts[n].length;

        byte[] result = new byte[j + k];
        for (int l = 0; l < head.length; l++)
            result[l] = head[l];

        j = head.length;
        for (int part = 0; part < i; part++)
            for (int pos = 0; pos < parts[part].length; pos++) {
                result[j] = parts[part][pos];
                j++;
            }

        return result;
    }

    /**
     * High byte then low byte, so 0x1234 becomes 12 34.
     */
    public static byte[] encodeShort(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
