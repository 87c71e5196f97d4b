package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Gauge;

/**
 * Deflates log data through LimitedOutputStream, in blocks and a window of at most 2 KB.
 */
public final class Compressor {

  public static Gauge progress;

  /**
   * Input longer than 2048 bytes is deflated in 2048-byte blocks; an empty array gives an empty
   * result.
   */
  public static byte []compress(byte []logData) throws IOException {
    if (logData.length > 2 * 1024) {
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
