/*
 * Builds the seven-byte header of each UDP datagram and keeps the session identity it carries in
 * static fields shared by every caller. A session id is derived from the device id and a random
 * value. Each built header takes the current sequence number and then advances it. toHex renders
 * bytes as uppercase hex text.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.Random;

public final class PacketBuilder {

	public static int sessionId;
	public static short sequence;

	public PacketBuilder() {
		initSession();
	}

	public static void initSession() {
		// bit31 is 1 if deviceId is used, 0 otherwise
		// bits23..0 - deviceId
		// bits30..24 - random
		Settings settings = GpsTrackLive.getSettings();
		int deviceId = settings.deviceId;
		Random r = new Random(System.currentTimeMillis());
		int randomid = Math.abs(r.nextInt());

		int selectedid = 0;
		if (deviceId > 0) {
			// For example, deviceId 0x123456 with random bits 0x2B000000 gives 0x2B123456, and the
			// top bit then makes 0xAB123456.
			selectedid = randomid & 0x7f000000 | deviceId & 0x00ffffff;
			selectedid = selectedid | 0x80000000;
		} else {
			// Clearing bit 31 keeps ids without a device id non-negative, which sets them apart
			// from the flagged form.
			selectedid = randomid & 0x7fffffff;
		}

		setSessionId(selectedid);
	}

	public static void setSessionId(int sessionId) {
		PacketBuilder.sessionId = sessionId;
		// Every new session restarts numbering at 1.
		PacketBuilder.sequence = 1;
	}

	// Creates datagram in UDP protocol
	public static byte[] buildPacket(byte segmentType, byte sequenceType,
			byte datagramType, byte channelId, byte flag1, byte version) {
		byte[] data = new byte[7];
		byte[] sidArray = PacketEncoder.encodeInt(sessionId);
		byte[] seqArray = PacketEncoder.encodeShort(sequence);

		// The short wraps from 32767 to -32768.
		sequence++;

		data[1] = sidArray[0];
		data[2] = sidArray[1];
		data[3] = sidArray[2];
		data[4] = sidArray[3];

		data[5] = seqArray[0];
		data[6] = seqArray[1];

		int segmentBit = segmentType << 7;
		int typeBits = datagramType << 5;
		int versionBits = version & 0x07;// we want only last 3 bits

		// Bit 3 is always set. For example, segmentType 1, datagramType 2 and version 1 give
		// 0x80|0x40|0x08|0x01 = 0xC9.
		data[0] = (byte) (segmentBit | typeBits | 0x00000008 | versionBits);
		return data;
	}

	public static String toHex(byte[] buffer) {
		StringBuffer out = new StringBuffer();
		char[] Hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		int pos = 0;
		int len = buffer.length;
		short bt;
		short btHi;
		short btLo;

		while (pos < len) {
			bt = buffer[pos++];
			// Masking drops the byte's sign extension, so 0xC9 read as -55 still gives C and 9.
			btHi = (short) ((bt & 0xf0) >> 4);
			btLo = (short) (bt & 0x0f);
			out.append(Hex[btHi]);
			out.append(Hex[btLo]);
		}
		return out.toString();
	}

}
