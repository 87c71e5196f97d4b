package unnamed;

/**
 * The last few lines logged (the NMEA sentences for "View NMEA"), kept in memory: when it is full
 * a new line pushes out the oldest.
 */
public final class LineBuffer {

	/** As many lines as "View NMEA" shows. */
	private static final int CAPACITY = 10;

	private final String[] lines = new String[CAPACITY];
	private int next = 0;
	private int count = 0;

	public synchronized void addLine(String line) {
		// Once the buffer is full, next points at the oldest line, so this overwrites it.
		lines[next] = line;
		next = (next + 1) % CAPACITY;
		if (count < CAPACITY)
			count++;
	}

	/** The lines held, oldest first. */
	public synchronized String[] getLines() {
		String[] result = new String[count];
		// Start of the oldest line. With next 3 and count 10 it is 3; with next 3 and count 2 it
		// is 1.
		int first = (next - count + CAPACITY) % CAPACITY;
		for (int i = 0; i < count; i++)
			result[i] = lines[(first + i) % CAPACITY];
		return result;
	}
}
