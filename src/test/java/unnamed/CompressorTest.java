/*
 * Checks that Compressor.compress produces gzip data. A 200-line log, shaped like the app's NMEA
 * log lines, is compressed and then inflated with java.util.zip. The result must equal the input
 * byte for byte, and the compressed form must be under half the input's size.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class CompressorTest {

	private static byte[] log(int lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines; i++)
			sb.append(i + 1).append(":12:0").append(i % 10).append(":").append(10 + i * 7 % 50)
					.append(" GpsReader.receiveNmea: $GPRMC,1203").append(i % 60).append(",A,4807.0")
					.append(i * 37 % 100).append(",N,01131.0").append(i * 13 % 100).append(",E,022.4,084.4 sats ")
					.append(4 + i % 6).append("\n");
		return sb.toString().getBytes();
	}

	private static byte[] inflate(byte[] gz) throws Exception {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read() returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0; )
			out.write(b);
		return out.toByteArray();
	}

	@Test
	public void logInflatesBackSmaller() throws Exception {
		byte[] text = log(200);
		assertTrue(text.length > 10000);
		byte[] gz = Compressor.compress(text);
		assertArrayEquals(text, inflate(gz));
		assertTrue(gz.length < text.length / 2);
	}
}
