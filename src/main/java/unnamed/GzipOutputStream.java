package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gzip stream (RFC 1952 around RFC 1951 deflate) that Compressor writes through. Of the bytes
 * written it skips the first skip bytes and takes the rest. Taken bytes are collected in blocks of
 * blockSize; each block is LZ77-matched within itself, at most window bytes back, and sent with its
 * own Huffman trees, or with the fixed ones when those come out shorter. Output goes to out in
 * pieces of bufferSize bytes. When no byte was taken, nothing at all is written.
 */
public final class GzipOutputStream extends OutputStream {

	/** Order in which the lengths of the code length codes are sent. */
	private static final byte[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	private final OutputStream out;
	private final byte[] outBuf;
	/**
	 * bits holds bitCount pending bits, lowest first; fewer than 8 remain between calls.
	 */
	private int outLen, bits, bitCount;
	private final byte[] block;
	private int blockLen, skip, window, total, crc;
	private final int[] crcTable = new int[256];

	public GzipOutputStream(OutputStream out, int bufferSize, int skip, int window, int blockSize) {
		this.out = out;
		outBuf = new byte[bufferSize];
		this.skip = skip;
		this.window = window;
		// A blockSize below 1 becomes 1.
		block = new byte[Math.max(blockSize, 1)];
	}

	public void write(int b) throws IOException {
		if (skip > 0) {
			skip--;
			return;
		}
		// A full block goes out only when a further byte comes, so close always finds a non-empty
		// block to send as the last one.
		if (blockLen == block.length)
			writeBlock(false);
		block[blockLen++] = (byte) b;
		InputValidator.setProgress(Compressor.progress, ++total);
	}

	/** Ends the deflate data, then writes the CRC-32 and the size of the taken bytes. */
	public void close() throws IOException {
		if (total > 0) {
			writeBlock(true);
			// Pads to a byte boundary before the trailer.
			putBits(0, -bitCount & 7);
			putInt(crc);
			putInt(total);
		}
		// With no byte taken outLen is 0, so nothing reaches out.
		out.write(outBuf, 0, outLen);
		outLen = 0;
		out.close();
	}

	private void writeBlock(boolean last) throws IOException {
		int i;
		// total equals blockLen only while the first block is written.
		if (total == blockLen) {
			// first block: gzip magic, deflate, no flags, no time, no extra flags, unknown OS
			putInt(0x00088b1f);
			putInt(0);
			putBits(0xff00, 16);
		}
		crc = DeflateTables.updateCrc32(crcTable, crc, block, 0, blockLen);
		int[] tokens = new int[blockLen];
		int n = match(tokens);
		int[] litFreq = new int[286], distFreq = new int[30];
		// The end-of-block code is always sent once.
		litFreq[256] = 1;
		for (i = 0; i < n; i++) {
			if (tokens[i] < 256) {
				litFreq[tokens[i]]++;
			} else {
				litFreq[257 + DeflateTables.findSlot(DeflateTables.lengthBase, tokens[i] >>> 16)]++;
				distFreq[DeflateTables.findSlot(DeflateTables.distanceBase, tokens[i] & 0xffff)]++;
			}
		}
		byte[] litLen = codeLengths(litFreq, 15), distLen = codeLengths(distFreq, 15);
		// codeLengths gives code 256 and at least two distance codes a length, so hlit stays at
		// 257 or more and hdist at 1 or more.
		int hlit = 286, hdist = 30, hclen = 19, nc = 0;
		while (litLen[hlit - 1] == 0)
			hlit--;
		while (distLen[hdist - 1] == 0)
			hdist--;
		byte[] seq = new byte[hlit + hdist];
		System.arraycopy(litLen, 0, seq, 0, hlit);
		System.arraycopy(distLen, 0, seq, hlit, hdist);
		// Runs of code lengths: 16 repeats the previous 3-6 times, 17 and 18 give 3-10 and
		// 11-138 zeros; the repeat count goes in the bits above the low byte.
		int[] cl = new int[seq.length], clFreq = new int[19];
		for (i = 0; i < seq.length; ) {
			int v = seq[i], r = 1;
			// Zero runs go up to 138, other runs up to 7. Five 8s send 8, then 16 with extra 1 for
			// four repeats.
			while (i + r < seq.length && seq[i + r] == v && r < (v == 0 ? 138 : 7))
				r++;
			if (v == 0 && r >= 3) {
				cl[nc++] = r < 11 ? 17 | (r - 3) << 8 : 18 | (r - 11) << 8;
			} else if (r >= 4) {
				cl[nc++] = v;
				cl[nc++] = 16 | (r - 4) << 8;
			} else {
				cl[nc++] = v;
				// Runs too short to pack go out one length at a time.
				r = 1;
			}
			i += r;
		}
		for (i = 0; i < nc; i++)
			clFreq[cl[i] & 0xff]++;
		byte[] clLen = codeLengths(clFreq, 7);
		// At least 4 entries stay, as deflate requires.
		while (hclen > 4 && clLen[CL_ORDER[hclen - 1]] == 0)
			hclen--;

		// Bits of each kind of block, leaving out the extra bits that both have alike.
		int dynBits = 14 + 3 * hclen + 2 * clFreq[16] + 3 * clFreq[17] + 7 * clFreq[18], fixBits = 0;
		for (i = 0; i < 19; i++)
			dynBits += clFreq[i] * clLen[i];
		int[] litCode = new int[286], distCode = new int[30];
		byte[] fixLit = new byte[286], fixDist = new byte[30];
		DeflateTables.buildFixedTrees(litCode, fixLit, distCode, fixDist);
		for (i = 0; i < 286; i++) {
			dynBits += litFreq[i] * litLen[i];
			fixBits += litFreq[i] * fixLit[i];
		}
		for (i = 0; i < 30; i++) {
			dynBits += distFreq[i] * distLen[i];
			// Fixed distance codes are all 5 bits.
			fixBits += distFreq[i] * 5;
		}

		putBits(last ? 1 : 0, 1);
		// Ties go to the fixed trees.
		if (dynBits < fixBits) {
			putBits(2, 2);
			putBits(hlit - 257, 5);
			putBits(hdist - 1, 5);
			putBits(hclen - 4, 4);
			for (i = 0; i < hclen; i++)
				putBits(clLen[CL_ORDER[i]], 3);
			int[] clCode = codes(clLen);
			for (i = 0; i < nc; i++) {
				int s = cl[i] & 0xff;
				putBits(clCode[s], clLen[s]);
				// The extra bits are 2 for 16, 3 for 17 and 7 for 18, taken from above the low
				// byte.
				if (s >= 16)
					putBits(cl[i] >>> 8, s == 16 ? 2 : s == 17 ? 3 : 7);
			}
			litCode = codes(litLen);
			distCode = codes(distLen);
		} else {
			putBits(1, 2);
			litLen = fixLit;
			distLen = fixDist;
		}
		for (i = 0; i < n; i++) {
			int t = tokens[i];
			if (t < 256) {
				putBits(litCode[t], litLen[t]);
				continue;
			}
			int s = DeflateTables.findSlot(DeflateTables.lengthBase, t >>> 16);
			putBits(litCode[257 + s], litLen[257 + s]);
			// lengthBase and distanceBase hold pairs: the extra bit count at 2s and the base value
			// at 2s + 1.
			putBits((t >>> 16) - DeflateTables.lengthBase[2 * s + 1], DeflateTables.lengthBase[2 * s]);
			s = DeflateTables.findSlot(DeflateTables.distanceBase, t & 0xffff);
			putBits(distCode[s], distLen[s]);
			putBits((t & 0xffff) - DeflateTables.distanceBase[2 * s + 1], DeflateTables.distanceBase[2 * s]);
		}
		putBits(litCode[256], litLen[256]);
		blockLen = 0;
	}

	/**
	 * Greedy LZ77 over the block with hash chains of three-byte prefixes. Each token is a literal
	 * byte (below 256) or length << 16 | distance.
	 */
	private int match(int[] tokens) {
		// head and prev hold position + 1, so 0 ends a chain.
		int[] head = new int[4096], prev = new int[blockLen];
		int n = 0;
		for (int p = 0; p < blockLen; ) {
			int best = 0, dist = 0, chain = 64;
			// Only positions with three bytes left are hashed; the search stops after 64
			// candidates or beyond window bytes back.
			for (int c = p + 2 < blockLen ? head[hash(p)] - 1 : -1; c >= 0 && p - c <= window && chain-- > 0; c = prev[c] - 1) {
				int l = 0;
				// A match may run into p itself, as deflate allows; 258 is the longest length.
				while (l < 258 && p + l < blockLen && block[c + l] == block[p + l])
					l++;
				if (l > best) {
					best = l;
					dist = p - c;
				}
			}
			// Matches shorter than 3, deflate's minimum, stay literals.
			tokens[n++] = best >= 3 ? best << 16 | dist : block[p] & 0xff;
			// Every covered position still goes into the chains.
			for (int end = p + (best >= 3 ? best : 1); p < end; p++) {
				if (p + 2 < blockLen) {
					int h = hash(p);
					prev[p] = head[h];
					head[h] = p + 1;
				}
			}
		}
		return n;
	}

	private int hash(int p) {
		// A 12-bit hash, one of head's 4096 slots.
		return ((block[p] & 0xff) << 8 ^ (block[p + 1] & 0xff) << 4 ^ block[p + 2] & 0xff) & 0xfff;
	}

	/** Huffman code lengths for freq, at most max bits; a tree gets at least two codes. */
	private static byte[] codeLengths(int[] freq, int max) {
		int used = 0, i;
		for (i = 0; i < freq.length; i++)
			if (freq[i] != 0)
				used++;
		// The first unused symbols get frequency 1 in place, so the caller's bit counts include
		// them.
		for (i = 0; used < 2; i++)
			if (freq[i] == 0) {
				freq[i] = 1;
				used++;
			}
		byte[] len = new byte[freq.length];
		DeflateTables.limitCodeLengths(freq, len, max);
		return len;
	}

	private static int[] codes(byte[] len) {
		int[] code = new int[len.length];
		DeflateTables.assignCanonicalCodes(code, len);
		// Deflate reads Huffman codes from the top bit while putBits sends the lowest first, so
		// the codes are reversed.
		DeflateTables.reverseCodeBits(code, len);
		return code;
	}

	/** Sends the low n bits of value, least significant first. */
	private void putBits(int value, int n) throws IOException {
		// value must fit in n bits, or the extra bits mix into later output; at most 23 bits are
		// pending.
		bits |= value << bitCount;
		for (bitCount += n; bitCount >= 8; bitCount -= 8, bits >>>= 8) {
			// The buffer goes out only when full; close writes the rest.
			if (outLen == outBuf.length) {
				out.write(outBuf, 0, outLen);
				outLen = 0;
			}
			outBuf[outLen++] = (byte) bits;
		}
	}

	private void putInt(int value) throws IOException {
		// Little-endian, as gzip's CRC and size fields are.
		for (int i = 0; i < 32; i += 8)
			putBits(value >>> i & 0xff, 8);
	}
}
