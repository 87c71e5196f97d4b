// Stand-in GPS output, not part of the app: the byte stream that a GPS receiver sends on its link
// (serial port, Bluetooth SPP, the WinMobile feed). It replays the NMEA file of NmeaReplay in real
// time, one epoch a second, each sentence ended by CR LF.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class NmeaStream extends InputStream {
    private final NmeaReplay replay;
    /** The replay starts at the first epoch when the stream is made. */
    private final long startSecond = System.currentTimeMillis() / 1000;
    private long lastSecond = startSecond - 1;
    private byte[] buffer = new byte[0];
    private int pos;
    private boolean closed;

    public NmeaStream() throws IOException {
        replay = NmeaReplay.load();
    }

    /**
     * Blocks until the next second's epoch when the last one is all read; -1 once closed. Like a
     * device's read, it does not end on Thread.interrupt(); the interrupt stays set.
     */
    public synchronized int read() {
        boolean interrupted = false;
        while (pos >= buffer.length) {
            if (closed) {
                break;
            }
            long now = System.currentTimeMillis();
            if (now / 1000 <= lastSecond) {
                try {
                    wait((lastSecond + 1) * 1000 - now);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                continue;
            }
            lastSecond = now / 1000;
            StringBuilder epoch = new StringBuilder();
            for (String sentence : replay.epoch(lastSecond - startSecond, lastSecond * 1000)) {
                epoch.append(sentence).append("\r\n");
            }
            buffer = epoch.toString().getBytes(StandardCharsets.US_ASCII);
            pos = 0;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return pos < buffer.length ? buffer[pos++] & 0xFF : -1;
    }

    /** What is left of the current epoch, at least one byte (waiting for it if need be). */
    public synchronized int read(byte[] b, int off, int len) {
        // Arguments are not checked first: len 0 returns 0 even for a null array or bad offset,
        // where InputStream throws.
        if (len == 0) {
            return 0;
        }
        int first = read();
        if (first < 0) {
            return -1;
        }
        b[off] = (byte) first;
        int n = Math.min(len - 1, buffer.length - pos);
        System.arraycopy(buffer, pos, b, off + 1, n);
        pos += n;
        return n + 1;
    }

    public synchronized int available() {
        return buffer.length - pos;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Sends a new replay to out, as a receiver does on its link, until the link fails. */
    public static void sendTo(OutputStream out) throws IOException {
        try (NmeaStream in = new NmeaStream()) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
    }
}
