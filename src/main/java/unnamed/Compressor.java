package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Gauge;

/**
 * Copies log data through LimitedOutputStream, capping the output at 2 KB.
 */
public final class Compressor {

  public static Gauge progressGauge;

  /**
   * Input longer than 2048 bytes is cut to its first 2048; shorter input is passed whole, and an
   * empty array gives an empty result.
   */
  public static byte []truncate(byte []logData) throws IOException {
    if (logData.length > 2 * 1024) {
      //only the first 2 KB are written
      return writeLimited(logData, 0, 2 * 1024, 2 * 1024);
    }
    return writeLimited(logData, 0, logData.length, logData.length);
  }

  private static byte[] writeLimited(byte []data, int start, int length, int maxLength) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    LimitedOutputStream deflater = new LimitedOutputStream(baos, 1024, start, length, maxLength);
    deflater.write(data);
    deflater.close();
    return baos.toByteArray();
  }

}
