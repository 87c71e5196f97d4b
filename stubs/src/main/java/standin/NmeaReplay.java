// Stand-in GPS data, not part of the app: the NMEA file that the stand-in GPS devices replay. The
// file is named by the system property standin.nmea; without it the track shipped in the stubs jar
// (/standin/gps-track.nmea) is used.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The sentences of an NMEA file grouped into epochs (one GPS fix each: a sentence that carries a
 * time of day starts a new epoch when its time differs from the current one). Epochs are replayed
 * with their times and dates set to the moment of replay, so a replay looks like a live receiver.
 */
public final class NmeaReplay {
    public static final String FILE_PROPERTY = "standin.nmea";
    static final String DEFAULT_RESOURCE = "/standin/gps-track.nmea";

    private static NmeaReplay cached;

    private final String source;
    private final List<String[]> epochs = new ArrayList<>();
    private boolean hasGga;
    private boolean hasRmc;

    private NmeaReplay(String source) {
        this.source = source;
    }

    /** Reads the file of standin.nmea (or the shipped track); a file read before is reused. */
    public static synchronized NmeaReplay load() throws IOException {
        String path = System.getProperty(FILE_PROPERTY);
        String source = (path == null || path.length() == 0) ? "resource:" + DEFAULT_RESOURCE : path;
        if (cached != null && cached.source.equals(source)) {
            return cached;
        }
        InputStream in = (path == null || path.length() == 0)
                ? NmeaReplay.class.getResourceAsStream(DEFAULT_RESOURCE) : new FileInputStream(path);
        if (in == null) {
            throw new FileNotFoundException(source);
        }
        NmeaReplay replay = new NmeaReplay(source);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            replay.read(reader);
        }
        if (replay.epochs.isEmpty()) {
            throw new IOException("no NMEA sentences in " + source);
        }
        cached = replay;
        return replay;
    }

    private void read(BufferedReader reader) throws IOException {
        List<String> current = new ArrayList<>();
        String currentTime = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.startsWith("$") || line.length() < 7) {
                continue;
            }
            String[] f = fields(line);
            String type = type(f);
            hasGga |= type.equals("GGA");
            hasRmc |= type.equals("RMC");
            int timeIndex = timeIndex(type);
            if (timeIndex > 0 && timeIndex < f.length && f[timeIndex].length() >= 6) {
                String time = f[timeIndex];
                if (currentTime != null && !time.equals(currentTime) && !current.isEmpty()) {
                    epochs.add(current.toArray(new String[0]));
                    current.clear();
                }
                currentTime = time;
            }
            current.add(line);
        }
        if (!current.isEmpty()) {
            epochs.add(current.toArray(new String[0]));
        }
    }

    /** Whether the file has GGA sentences (the altitude). */
    public boolean hasAltitude() {
        return hasGga;
    }

    /** Whether the file has RMC sentences (speed and course). */
    public boolean hasSpeedAndCourse() {
        return hasRmc;
    }

    /**
     * The sentences of epoch index (taken modulo the epoch count) with every time of day and date
     * set to utcMillis and each checksum computed anew.
     */
    public String[] epoch(long index, long utcMillis) {
        // After the last epoch the track starts over at the first, so the position jumps back; a
        // live receiver moves on.
        String[] sentences = epochs.get((int) (index % epochs.size()));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(utcMillis);
        String[] out = new String[sentences.length];
        for (int i = 0; i < sentences.length; i++) {
            String[] f = fields(sentences[i]);
            String type = type(f);
            int timeIndex = timeIndex(type);
            if (timeIndex > 0 && timeIndex < f.length && f[timeIndex].length() >= 6) {
                f[timeIndex] = time(cal, f[timeIndex]);
            }
            // Only the RMC date is set to the moment of replay; ZDA day, month and year keep the
            // file's values.
            if (type.equals("RMC") && f.length > 9 && f[9].length() == 6) {
                f[9] = two(cal.get(Calendar.DAY_OF_MONTH)) + two(cal.get(Calendar.MONTH) + 1)
                        + two(cal.get(Calendar.YEAR) % 100);
            }
            out[i] = withChecksum(String.join(",", f));
        }
        return out;
    }

    /** The comma-separated fields of a sentence without '$' and checksum; field 0 is the address. */
    public static String[] fields(String sentence) {
        int star = sentence.indexOf('*');
        String body = sentence.substring(1, star < 0 ? sentence.length() : star);
        return body.split(",", -1);
    }

    /** "$" + body + "*" + the XOR of the body's characters as two hex digits. */
    public static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        String hex = Integer.toHexString(sum).toUpperCase();
        return "$" + body + "*" + (hex.length() < 2 ? "0" + hex : hex);
    }

    /** The sentence type without its talker, e.g. "GGA" for GPGGA or GNGGA. */
    static String type(String[] fields) {
        String address = fields[0];
        return address.length() >= 3 ? address.substring(address.length() - 3) : address;
    }

    private static int timeIndex(String type) {
        if (type.equals("GGA") || type.equals("RMC") || type.equals("ZDA")) {
            return 1;
        }
        return type.equals("GLL") ? 5 : -1;
    }

    /** hhmmss of cal, with as many fraction digits as the old field had. */
    private static String time(Calendar cal, String old) {
        String t = two(cal.get(Calendar.HOUR_OF_DAY)) + two(cal.get(Calendar.MINUTE))
                + two(cal.get(Calendar.SECOND));
        int dot = old.indexOf('.');
        if (dot < 0) {
            return t;
        }
        String millis = String.valueOf(1000 + cal.get(Calendar.MILLISECOND)).substring(1) + "0000";
        return t + "." + millis.substring(0, old.length() - dot - 1);
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}
