/*
 * Splits a line into a first piece and the remaining text.
 */
package unnamed;

public final class SplitPair {

	private String first;
	public String value;

	private SplitPair(String first, String value) {
		this.first = first;
		this.value = value;
	}

	public final int toInt() {
		try {
			return Integer.parseInt(first.trim());
		} catch (NumberFormatException e) {
			// A first piece that is not a number after trimming gives -1.
			return -1;
		}
	}

	public static SplitPair split(String line, String delim) {
		String[] splitted = ShortMultiMap.split(line, delim);
		String first = "";
		String value = "";

		if (splitted.length > 0) {
			first = splitted[0];
		}
		if (splitted.length > 1) {
			for (int i = 1; i < splitted.length; i++) {
				// The remaining pieces are rejoined with ":" whatever delim was, so "a;b;c" split
				// on ";" gives value "b:c".
				value = value + splitted[i] + ":";
			}
			value = value.substring(0, value.length() - 1);
		}

		return new SplitPair(first, value);
	}

}
