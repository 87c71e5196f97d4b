/*
 * Static helpers for user input and display: picking the nearest value in a list, checking text
 * against a set of allowed characters, stepping a progress gauge, and formatting durations, byte
 * sizes and URL field values. The progress helpers share two static fields, so setProgressMax must
 * be called before a run of setProgress calls.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Gauge;

public final class InputValidator {
    private static int lastProgress;
    private static int maxProgress;

    /**
     * Returns the index of the closest value. k < 0 marks that nothing has been seen yet, and the
     * strict > keeps the first of equal distances. For {10, 20, 30} and 24 the distances are 14, 4
     * and 6, giving index 1; an empty array gives -1.
     */
    public static int nearestIndex(int[] values, int i) {
        int j = -1;
        int k = -1;
        for (int l = 0; l < values.length; l++) {
            int distance = Math.abs(values[l] - i);
            if (k > distance || k < 0) {
                j = l;
                k = distance;
            }
        }

        return j;
    }

    /**
     * Empty text is rejected. Otherwise every character must be an ASCII letter, a digit, a space
     * or one of . , / _ & ( ) @.
     */
    public static boolean isValid(String s) {
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A'
                || c > 'Z')
                && (c < '0' || c > '9') && c != ' ' && c != '.' && c != ',' && c != '/'
                && c != '_' && c != '&' && c != '(' && c != ')' && c != '@')
                return false;
        }

        return true;
    }

    /**
     * Setting lastProgress to -1 means the first qualifying step, even at tenth 0, updates the
     * gauge.
     */
    public static void setProgressMax(int i) {
        lastProgress = -1;
        maxProgress = i;
    }

    /**
     * Acts only on counts 1, 11, 21 and so on, and divides by maxProgress, so the maximum must be
     * set and nonzero. The value is in tenths: with a maximum of 100, count 41 gives 4. The gauge
     * only moves forward, and each move pauses the calling thread for 150 ms.
     */
    public static void setProgress(Gauge gauge, int i) {
        if (i % 10 != 1)
            return;
        if (gauge == null)
            return;
        int j = i * 10 / maxProgress;
        if (j > lastProgress) {
            lastProgress = j;
            gauge.setValue(lastProgress);
            try {
                Thread.currentThread();
                Thread.sleep((long) (150));
            } catch (InterruptedException ie) {}
        }
    }

    /**
     * Wraps at one day, so 90061 seconds becomes 3661 and prints as 01:01:01 with two-digit
     * fields.
     */
    public static String formatDuration(int i) {
        i %= 24 * 3600;
        return new StringBuffer(String.valueOf(GpsTrackLive.pad2(i / 3600)))
                .append(":")
                .append(GpsTrackLive.pad2(i % 3600 / 60))
                .append(":")
                .append(GpsTrackLive.pad2(i % 60))
                .toString();
    }

    /**
     * Sizes below 1024 are shown in bytes. From 1024 up, the value is divided by 1024 and shown
     * with two decimals followed by Kb, so 1536 becomes 1.5 written with two decimals.
     */
    public static String formatSize(int i) {
        if (i < 1024)
            return new StringBuffer(String.valueOf(i)).append(" bytes").toString();
        else
            return new StringBuffer(
                    String.valueOf(
                            GpsTrackLive.formatDecimal(
                                    new FieldElement(i).divide(1024L),
                                    2)))
                    .append("Kb")
                    .toString();
    }

    /**
     * A value for a request field: every character but letters, digits and - _ . ~ becomes %XX,
     * so a space, '&' or '#' in it cannot end the field or the request.
     */
    public static String urlEncode(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Setting bit 8 before toHexString keeps two hex digits once the leading 1 is cut off:
            // a space (0x20) becomes 0x120, then "20", then %20. Only the low byte of each char is
            // encoded.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
                buffer.append(c);
            else
                buffer.append('%').append(Integer.toHexString(0x100 | (c & 0xFF)).substring(1).toUpperCase());
        }
        return buffer.toString();
    }
}
