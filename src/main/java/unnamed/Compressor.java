package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Gauge;

/**
 * Gzips log data through GzipOutputStream, in blocks and a window of at most 2 KB.
 */
public final class Compressor {

  public static Gauge progress;

  /**
   * Input longer than 2048 bytes is deflated in 2048-byte blocks; an empty array gives an empty
   * result.
   */
  public static byte []compress(byte []logData) throws IOException {
    if (logData.length > 2 * 1024) {
      return gzip(logData, 0, 2 * 1024, 2 * 1024);
    }
    return gzip(logData, 0, logData.length, logData.length);
  }

  private static byte[] gzip(byte []data, int skip, int window, int blockSize) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    GzipOutputStream deflater = new GzipOutputStream(baos, 1024, skip, window, blockSize);
    deflater.write(data);
    deflater.close();
    return baos.toByteArray();
  }

}
