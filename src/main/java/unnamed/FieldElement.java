package unnamed;

/**
 * A signed decimal number: mantissa * 10^exponent, e.g. new FieldElement(3281, -3) is 3.281.
 * Mantissas keep at most 18 significant digits; sums and products are rounded to that, quotients
 * to 17. Angles for the trigonometry are in radians.
 */
public final class FieldElement {
	/**
	 * POW[k] is 10^k for k from 0 to 18; 10^18 still fits in a long.
	 */
	private static final long[] POW = new long[19];
	static {
		POW[0] = 1L;
		for (int i = 1; i < POW.length; i++) POW[i] = POW[i - 1] * 10L;
	}
	/**
	 * Every mantissa stays below 10^18 in absolute value, so at most 18 digits.
	 */
	private static final long LIMIT = POW[18];
	/**
	 * Limbs below 10^9 keep each product of two limbs below 10^18.
	 */
	private static final long LIMB = POW[9]; // base of the limbs in multiply

	public static final FieldElement ZERO = new FieldElement(0L);
	public static final FieldElement ONE = new FieldElement(1L);
	public static final FieldElement PI = new FieldElement(314159265358979324L, -17L);
	public static final FieldElement TWO_PI = new FieldElement(628318530717958648L, -17L);
	private static final FieldElement HALF_PI = new FieldElement(157079632679489662L, -17L);
	private static final FieldElement RADIANS_PER_DEGREE = new FieldElement(174532925199432958L, -19L);
	private static final FieldElement DEGREES_PER_RADIAN = new FieldElement(572957795130823209L, -16L);
	private static final FieldElement HALF = new FieldElement(5L, -1L);

	private final long mantissa;
	private final int exponent;

	public FieldElement(long value) {
		this(value, 0L);
	}

	/**
	 * Normalises: at most 18 digits rounded half away from zero, trailing zeros moved into the
	 * exponent, and zero always with exponent 0. Equal values thus have equal fields, which
	 * equalsTo relies on.
	 */
	public FieldElement(long mantissa, long exponent) {
		int e = (int) exponent;
		// Long.MIN_VALUE has no positive counterpart, so one digit is dropped before anything
		// negates it.
		if (mantissa == Long.MIN_VALUE) {
			mantissa /= 10L;
			e++;
		}
		while (mantissa >= LIMIT || mantissa <= -LIMIT) {
			mantissa = roundShift(mantissa, 1);
			e++;
		}
		if (mantissa == 0L) {
			e = 0;
		} else {
			while (mantissa % 10L == 0L) {
				mantissa /= 10L;
				e++;
			}
		}
		this.mantissa = mantissa;
		this.exponent = e;
	}

	// Helpers on plain longs ------------------------------------------------

	/** Number of decimal digits of a (0 has none). */
	private static int digits(long a) {
		if (a < 0L) a = -a;
		int n = 0;
		while (n < 18 && a >= POW[n]) n++;
		// Values from 10^18 up have 19 digits, which the loop alone would report as 18.
		return a >= LIMIT ? 19 : n;
	}

	/** a / 10^k rounded half away from zero. */
	private static long roundShift(long a, int k) {
		if (k <= 0) return a;
		// POW stops at 10^18, so larger shifts give 0.
		if (k > 18) return 0L;
		long q = a / POW[k];
		long r = a % POW[k];
		if (r < 0L) r = -r;
		// r >= POW[k] - r means the remainder is at least half: a = 25, k = 1 gives 3, and a = -25
		// gives -3.
		if (r >= POW[k] - r) q += a < 0L ? -1L : 1L;
		return q;
	}

	/** The whole part towards minus infinity (floor) or towards zero (truncate). */
	private static FieldElement whole(FieldElement x, boolean floor) {
		if (x.exponent >= 0) return x;
		int k = -x.exponent;
		long q = k > 18 ? 0L : x.mantissa / POW[k];
		// A negative value with a fraction floors one below its truncation: -3.25 gives -4.
		if (floor && x.mantissa < 0L && (k > 18 || x.mantissa % POW[k] != 0L)) q--;
		return new FieldElement(q);
	}

	// Parsing and printing ---------------------------------------------------

	/**
	 * Reads a plain decimal such as "-12.345" or "1.5E-3"; the radix must be 10.
	 */
	public static FieldElement parse(String s, int radix) {
		if (radix != 10) throw new NumberFormatException("radix " + radix);
		s = s.trim();
		int i = 0;
		int n = s.length();
		boolean negative = false;
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) negative = s.charAt(i++) == '-';
		long m = 0L;
		int e = 0;
		int digitCount = 0;
		boolean point = false;
		for (; i < n; i++) {
			char c = s.charAt(i);
			if (c == '.' && !point) {
				point = true;
			} else if ((c == 'e' || c == 'E') && digitCount > 0) {
				String power = s.substring(i + 1);
				// The plus is cut off before Integer.parseInt, which need not accept it; text
				// after the exponent digits fails there.
				e += Integer.parseInt(power.startsWith("+") ? power.substring(1) : power);
				break;
			} else {
				int d = Character.digit(c, 10);
				if (d < 0) throw new NumberFormatException(s);
				digitCount++;
				// Digits past the 17th are dropped
				if (m < LIMIT / 10L) {
					m = m * 10L + d;
					if (point) e--;
				} else if (!point) {
					e++;
				}
			}
		}
		// A lone sign or point, or an empty string, is rejected.
		if (digitCount == 0) throw new NumberFormatException(s);
		return new FieldElement(negative ? -m : m, e);
	}

	/** Plain decimal text, e.g. "-3.25", "1200" or "0.005"; never an exponent. */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		if (mantissa < 0L) sb.append('-');
		String d = String.valueOf(mantissa < 0L ? -mantissa : mantissa);
		if (exponent >= 0) {
			sb.append(d);
			for (int i = 0; i < exponent; i++) sb.append('0');
		} else {
			// point is the count of digits left of the decimal point: mantissa 5 with exponent -3
			// gives -2, printed as "0.005".
			int point = d.length() + exponent;
			if (point <= 0) {
				sb.append("0.");
				for (int i = point; i < 0; i++) sb.append('0');
				sb.append(d);
			} else {
				sb.append(d.substring(0, point)).append('.').append(d.substring(point));
			}
		}
		return sb.toString();
	}

	/** Degrees as a 24-bit big-endian value of degrees * 46603, as in PacketEncoder.encodePoint. */
	public final byte[] toBytes() {
		// 1.5 degrees give 69904 (0x011110). Only the low 24 bits are kept, so negative values
		// come out in two's complement.
		int j = (int) multiply(46603L).toLong();
		return new byte[] {(byte) (j >> 16 & 0xff), (byte) (j >> 8 & 0xff), (byte) (j & 0xff)};
	}

	// Arithmetic ---------------------------------------------------------------

	public final FieldElement add(FieldElement other) {
		// Zero returns the other operand, so zero's exponent 0 never drives the alignment.
		if (other.mantissa == 0L) return this;
		if (mantissa == 0L) return other;
		long m1 = mantissa, m2 = other.mantissa;
		int e1 = exponent, e2 = other.exponent;
		if (e1 < e2) {
			long t = m1; m1 = m2; m2 = t;
			int u = e1; e1 = e2; e2 = u;
		}
		int d = e1 - e2;
		// The mantissa with the larger exponent is scaled up as far as 18 digits allow; the other
		// is rounded by what is left. 10^20 + 1 gives 10^20. The sum stays below 2 * 10^18, inside
		// a long.
		int room = 18 - digits(m1);
		int s = d < room ? d : room;
		m1 *= POW[s];
		e1 -= s;
		d -= s;
		if (d > 0) m2 = roundShift(m2, d);
		return new FieldElement(m1 + m2, e1);
	}

	public final FieldElement subtract(FieldElement other) {
		return add(other.negate());
	}

	public final FieldElement negate() {
		return new FieldElement(-mantissa, exponent);
	}

	public final FieldElement multiply(FieldElement other) {
		if (mantissa == 0L || other.mantissa == 0L) return ZERO;
		boolean negative = (mantissa < 0L) != (other.mantissa < 0L);
		long a = mantissa < 0L ? -mantissa : mantissa;
		long b = other.mantissa < 0L ? -other.mantissa : other.mantissa;
		// The exact product in base 10^9 limbs l3 l2 l1 l0, then its top 18 digits
		long a1 = a / LIMB, a0 = a % LIMB, b1 = b / LIMB, b0 = b % LIMB;
		long p0 = a0 * b0;
		long t = a1 * b0 + a0 * b1 + p0 / LIMB;
		long l0 = p0 % LIMB;
		long l1 = t % LIMB;
		t = a1 * b1 + t / LIMB;
		long high = t;
		long low = l1 * LIMB + l0;
		int e = exponent + other.exponent;
		long m;
		if (high == 0L) {
			m = low;
		} else {
			int k = digits(high);
			// Keeps high's k digits, then the top 18 - k digits of low. (10^9 + 1)^2 gives high 1
			// and low 2000000001, so m is 100000000200000000, with the exponent raised by 1.
			m = high * POW[18 - k] + roundShift(low, k);
			e += k;
		}
		return new FieldElement(negative ? -m : m, e);
	}

	public final FieldElement multiply(long factor) {
		return multiply(new FieldElement(factor));
	}

	public final FieldElement divide(FieldElement other) {
		if (other.mantissa == 0L) throw new ArithmeticException("/ by zero");
		if (mantissa == 0L) return ZERO;
		boolean negative = (mantissa < 0L) != (other.mantissa < 0L);
		long n = mantissa < 0L ? -mantissa : mantissa;
		long d = other.mantissa < 0L ? -other.mantissa : other.mantissa;
		int e = exponent - other.exponent;
		// A divisor below 10^17 lets remainder * 10 fit in a long
		int cut = digits(d) - 17;
		if (cut > 0) {
			d = roundShift(d, cut);
			e -= cut;
		}
		long q = n / d;
		long r = n % d;
		// Long division, one digit per turn, until the quotient reaches 10^17 or nothing remains.
		while (r != 0L && q < POW[17]) {
			r *= 10L;
			q = q * 10L + r / d;
			r %= d;
			e--;
		}
		// Rounds the last digit half up by the remainder.
		if (r >= d - r) q++;
		return new FieldElement(negative ? -q : q, e);
	}

	public final FieldElement divide(long divisor) {
		return divide(new FieldElement(divisor));
	}

	// Comparisons and conversions ---------------------------------------------

	private int compareTo(FieldElement other) {
		long m = subtract(other).mantissa;
		return m < 0L ? -1 : (m > 0L ? 1 : 0);
	}

	public final boolean lessThan(long value) {
		return compareTo(new FieldElement(value)) < 0;
	}

	public final boolean greaterThan(FieldElement other) {
		return compareTo(other) > 0;
	}

	private boolean equalsTo(FieldElement other) {
		// Field equality equals value equality only because the constructor normalises.
		return mantissa == other.mantissa && exponent == other.exponent;
	}

	/** True when the absolute value is below the bound. */
	public final boolean isWithin(long bound) {
		return abs(this).lessThan(bound);
	}

	/** The whole part, truncated towards zero. */
	public final long toLong() {
		if (exponent < 0) return -exponent > 18 ? 0L : mantissa / POW[-exponent];
		long m = mantissa;
		for (int i = 0; i < exponent; i++) m *= 10L;
		return m;
	}

	// Whole and fractional parts -----------------------------------------------

	public static FieldElement abs(FieldElement x) {
		return x.mantissa < 0L ? x.negate() : x;
	}

	public static FieldElement floor(FieldElement x) {
		return whole(x, true);
	}

	public static FieldElement ceil(FieldElement x) {
		return whole(x.negate(), true).negate();
	}

	/** Nearest whole number, halves away from zero. */
	public static FieldElement round(FieldElement x) {
		// round(2.5) is 3 and round(-2.5) is -3.
		return x.exponent >= 0 ? x : new FieldElement(roundShift(x.mantissa, -x.exponent));
	}

	/** The whole part, truncated towards zero: -3.25 gives -3. */
	public static FieldElement integerPart(FieldElement x) {
		return whole(x, false);
	}

	/** What is left after integerPart, with the sign of x: -3.25 gives -0.25. */
	public static FieldElement fractionPart(FieldElement x) {
		return x.subtract(integerPart(x));
	}

	/** The digits after the point as a non-negative value: -3.25 gives 0.25. */
	public static FieldElement absFraction(FieldElement x) {
		return abs(fractionPart(x));
	}

	/** x - floor(x), in [0, 1). */
	public static FieldElement frac(FieldElement x) {
		return x.subtract(floor(x));
	}

	// Roots and angles ---------------------------------------------------------

	public static FieldElement sqrt(FieldElement x) {
		if (x.mantissa < 0L) throw new ArithmeticException("sqrt of negative");
		if (x.mantissa == 0L) return ZERO;
		// Newton's iteration from the power of ten near the root
		int magnitude = digits(x.mantissa) + x.exponent;
		FieldElement g = new FieldElement(1L, magnitude >= 0 ? magnitude / 2 : (magnitude - 1) / 2);
		// Ends when an iterate repeats exactly, or after 60 rounds.
		for (int i = 0; i < 60; i++) {
			FieldElement next = g.add(x.divide(g)).multiply(HALF);
			if (next.equalsTo(g)) break;
			g = next;
		}
		// The last of 18 digits may stay one off where Newton stalls; 17 are exact
		int cut = digits(g.mantissa) - 17;
		return cut > 0 ? new FieldElement(roundShift(g.mantissa, cut), g.exponent + cut) : g;
	}

	public static FieldElement toRadians(FieldElement degrees) {
		return degrees.multiply(RADIANS_PER_DEGREE);
	}

	/** Radians to the nearest whole degree. */
	public static int toWholeDegrees(FieldElement radians) {
		return (int) round(radians.multiply(DEGREES_PER_RADIAN)).toLong();
	}

	/** An angle in degrees brought into [-180, 180). */
	public static FieldElement reduce(FieldElement degrees) {
		// 190 gives one turn and -170; 180 gives -180; -180 stays.
		FieldElement turns = floor(degrees.add(new FieldElement(180L)).divide(360L));
		return degrees.subtract(turns.multiply(360L));
	}

	/**
	 * A compass bearing in degrees (clockwise from north) as a screen angle in radians
	 * (counter-clockwise from east), for x = cos and y = -sin.
	 */
	public static FieldElement bearingToScreenAngle(FieldElement bearing) {
		// Bearing 0 (north) gives pi/2; bearing 90 (east) gives 0.
		return toRadians(reduce(new FieldElement(90L).subtract(bearing)));
	}

	/** sin (quarter 0) or cos (quarter 1) by a Taylor series after reduction to [-pi/4, pi/4]. */
	private static FieldElement sinCos(FieldElement x, int quarter) {
		// k is the nearest multiple of pi/2, so r lies in [-pi/4, pi/4].
		FieldElement k = round(x.divide(HALF_PI));
		FieldElement r = x.subtract(k.multiply(HALF_PI));
		// k % 4 is negative for negative k; adding 4 keeps q in 0..3, picking sin, cos, -sin or
		// -cos of r.
		int q = (int) ((k.toLong() % 4L + 4L + quarter) % 4L);
		FieldElement r2 = r.multiply(r).negate();
		FieldElement term = (q % 2 == 0) ? r : ONE;
		FieldElement sum = term;
		// Terms are added until one falls below about 10^-20.
		for (int n = (q % 2 == 0) ? 2 : 1; term.mantissa != 0L && digits(term.mantissa) + term.exponent > -20; n += 2) {
			// Dividing by n(n+1) turns each power term into the next: 2*3 and 4*5 for the sine,
			// 1*2 and 3*4 for the cosine.
			term = term.multiply(r2).divide((long) n * (n + 1));
			sum = sum.add(term);
		}
		return q >= 2 ? sum.negate() : sum;
	}

	public static FieldElement sin(FieldElement x) {
		return sinCos(x, 0);
	}

	public static FieldElement cos(FieldElement x) {
		return sinCos(x, 1);
	}

	/** The angle of the point (x, y), atan2(y, x), in (-pi, pi]. */
	public static FieldElement atan2(FieldElement y, FieldElement x) {
		// (0, 0) gives 0 rather than an error.
		if (x.mantissa == 0L && y.mantissa == 0L) return ZERO;
		FieldElement ax = abs(x), ay = abs(y);
		boolean steep = ay.greaterThan(ax);
		// The smaller over the larger keeps z in [0, 1].
		FieldElement z = steep ? ax.divide(ay) : ay.divide(ax);
		// atan(z) = 2 atan(z / (1 + sqrt(1 + z^2))); halved twice, z is below tan(pi/16)
		for (int i = 0; i < 2; i++) z = z.divide(ONE.add(sqrt(ONE.add(z.multiply(z)))));
		FieldElement z2 = z.multiply(z).negate();
		FieldElement power = z;
		FieldElement a = z;
		for (long n = 3; power.mantissa != 0L && digits(power.mantissa) + power.exponent > -20; n += 2) {
			power = power.multiply(z2);
			a = a.add(power.divide(n));
		}
		// Undoes the two halvings.
		a = a.multiply(4L);
		// Steep points use pi/2 - a, negative x mirrors to pi - a, negative y negates; y = 0 with
		// x < 0 gives pi.
		if (steep) a = HALF_PI.subtract(a);
		if (x.mantissa < 0L) a = PI.subtract(a);
		return y.mantissa < 0L ? a.negate() : a;
	}
}
