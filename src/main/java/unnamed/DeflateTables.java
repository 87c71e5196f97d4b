package unnamed;

public final class DeflateTables {

	// Pairs of (number of extra bits, base length) for the length codes
	public static final int[] lengthBase = 
	{0,3,0,4,0,5,0,6,0,7,0,8,0,9,0,10,1,11,1,13,1,15,1,17,2,19,2,23,2,27,2,31,3,35,3,43
	,3,51,3,59,4,67,4,83,4,99,4,115,5,131,5,163,5,195,5,227,0,258};

	/**
	 * Pairs of (number of extra bits, base distance) for the distance codes
	 */
	public static final int[] distanceBase =
	{0,1,0,2,0,3,0,4,1,5,1,7,2,9,2,13,3,17,3,25,4,33,4,49,5,65,5,97,6,129,6,193,7,257,7
	,385,8,513,8,769,9,1025,9,1537,10,2049,10,3073,11,4097,11,6145,12,8193
	,12,12289,13,16385,13,24577};
	
	/**Returns the index in table <code>table</code>,
	 *  that is associated with the code <code>code</code>
	 */
	public final static int findSlot(final int[] table, final int code)
	{
		int s;
		
		s = 0;
		// Base values sit at the odd indexes, so this returns the last slot whose base is not
		// above code, or -1 if code is below the first base. For example, length 12 in lengthBase
		// stops at base 13 (slot 9) and returns slot 8, base 11 with 1 extra bit.
		while (s < (table.length >> 1) && code >= table[(s << 1) + 1] ) {
			s++;
		}
		
		return --s;
	}

	/**
	 * Assignes the values from <code>codes</code> as huffman codes of a huffman tree,
	 *  that is associated with the <code>codesWidth</code>
	 */
	public final static void assignCanonicalCodes(final int[] codes, final byte[] codesWidth)
	{
		int len, i, curCode, nextCode[];
		short bl_count[];
		byte curLen;
		
		for(i=len=0;i<codesWidth.length; i++)
			len = len > codesWidth[i] ? len : codesWidth[i];
			
		// The size is one more than the widest width, so that width is a valid index.
		bl_count = new short[++len];		
		for(i=0;i<codesWidth.length; i++)
			bl_count[codesWidth[i]]++;
		
		nextCode = new int[len];
		curCode = 0;
		// Unused symbols (width 0) must not take part in numbering the real codes.
		bl_count[0] = 0;
		// This is the canonical Huffman step. For widths {2,1,3,3} the counts are [0,1,1,2],
		// giving nextCode[1]=0, nextCode[2]=2 and nextCode[3]=6, so the codes are 0, 10, 110 and
		// 111.
		for(i=1; i<len; i++) {
			curCode += bl_count[i-1];
			curCode <<= 1;
			nextCode[i] = curCode;
		}
		
		for(i=0; i<codes.length; i++) {
			if( (curLen=codesWidth[i]) != 0)
				codes[i] = nextCode[curLen]++;
		}
	}

	/**Reverses the bits of every huffman code that is associated with
	 *  the huffmanTree described by <code>treeWidths</code>
	 */
	public final static void reverseCodeBits(final int[] huffmanCodes, final byte[] treeWidths)
	{
		int rCode, code, i, d;
		
		for(i=0; i<huffmanCodes.length; i++) {
			code = huffmanCodes[i];
			rCode = 0;
			// The loop shifts once too often, and the final >>>1 undoes it. For example, width 3
			// code 110 becomes 011. Deflate sends Huffman codes most significant bit first, while
			// the other fields go least significant bit first.
			for(d=0; d<treeWidths[i]; d++) {
				rCode = rCode | ((code >>> d) & 1);
				rCode <<= 1;
			}
			huffmanCodes[i] = rCode >>> 1;
		}
	}

	/**Fills the arrays <code>huffmanLitCodes</code>, <code>huffmanDistCodes</code>,
	 *  <code>litLengths</code> and <code>distLengths</code>
	 *  with the values for a fixed huffman tree as described in the Deflate Specification.
	 */
 	public final static void buildFixedTrees(final int[] huffmanLitCodes, final byte[] litLengths,
											final int[] huffmanDistCodes, final byte[] distLengths)
	{
		int i;

		// These are the fixed literal tree ranges: 0-143 take 8 bits, 144-255 take 9, 256-279 take
		// 7, and 280-285 take 8.
		for( i=0; i <= 0x8f; i++) {
			huffmanLitCodes[i] = 0x30 + i;
			litLengths[i] = 8;
		}
		for( i=0x90; i <= 0xff; i++) {
			huffmanLitCodes[i] = 0x190 + (i-0x90);
			litLengths[i] = 9;
		}
		for( i=0x100; i <= 0x117; i++) {
			huffmanLitCodes[i] = i-0x100;
			litLengths[i] = 7;
		}
		for( i=0x118; i < 0x11e; i++) {
			huffmanLitCodes[i] = 0xc0 + (i-0x118);
			litLengths[i] = 8;
		}

		reverseCodeBits(huffmanLitCodes, litLengths);

		for(i=0; i< huffmanDistCodes.length; i++) {
			huffmanDistCodes[i] = i;
			distLengths[i] = 5;
		}
		reverseCodeBits(huffmanDistCodes, distLengths);
	}

	/**Computes the code lengths <code>bl</code> for the frequencies <code>l</code>
	 *  and limits them to the max value <code>maxWidth</code>
	 */
	public final static void limitCodeLengths(final int l[] , final byte[] bl, final int maxWidth)
	{
		int i,n,m,min,min2, overflws, paket, nextP[];
		int pack2[];
		short idx;

		min2 = min = 0;

		pack2 = new int[l.length]; //also initialised with 0
		nextP = new int[l.length];

		for (short j = 0; j < l.length; j++)
		{
			if (l[j] == 0)  {
				// Symbols with zero frequency get the sentinel value, so they are never merged and
				// keep length 0.
				pack2[j] = 0x7fffffff;
			}
			else pack2[j] = l[j];
			nextP[j] = j;
		}

		while (true) {
		
			if (pack2[0] < pack2[1]) {
				min = 0;
				min2 = 1;
			}
			else {
				min = 1;
				min2 = 0;
			}
			
			for (i = 2; i < pack2.length; i++)
			if (pack2[i] < pack2[min])
			{
				min2 = min;
				min = i;
			}
			else if (pack2[i] < pack2[min2])
			{
				min2 = i;
			}

			// The loop ends when only one group has a real weight left. This requires at least two
			// entries.
			if (pack2[min2] == 0x7fffffff) break;

			pack2[min] += pack2[min2];
			// nextP holds a group id per symbol. Both merged groups join the id of min, and every
			// member becomes one bit longer.
			paket = nextP[min2];
			pack2[min2] = 0x7fffffff;

			for (i = 0; i < pack2.length; i++)
			if (nextP[i] == paket)
			{
				nextP[i] = nextP[min];
				bl[i]++ ;
			}
			else if (nextP[i] == nextP[min])
			{
				bl[i]++ ;
			}
		}

		overflws = 0;
		for (i = 0; i < bl.length; i++)
		{
			if (bl[i] > maxWidth) {
				overflws++ ;
			}
		}

		if (overflws == 0) return;

		System.out.println( new StringBuffer(" fixing ").append(overflws).append(" overflows  because of max=").append(maxWidth).toString());
		short overInd[] = new short[overflws];
		for (idx = 0, i = 0; i < bl.length; i++)
		if (bl[i] > maxWidth)
		{
			overInd[idx++] = (short) i;
		}

		for (i = m = 0; i < bl.length; i++)
		if (bl[i] != 0 && bl[m] > bl[i])
		{
			m = i;
		}

		while (overflws != 0)
		{
			n = m;
			for (i = 0; i < bl.length; i++)
				if (bl[i] < maxWidth && bl[n] < bl[i]) n = i;

			// longest overflowing code and another overflowing code of equal length
			min = min2 = 0;
			for (i = 0; i < overInd.length; i++)
				if (bl[overInd[i]] > bl[min]) min = overInd[i];
				else if (bl[overInd[i]] == bl[min]) min2 = overInd[i];

			bl[n]++ ;
			bl[min] = bl[n];
			bl[min2]--;

			overflws--;
			if (bl[min2] == maxWidth) overflws--;
		}
	}

	/**Updates and returns the CRC32 checksum according to the length <code>len</code> of
	 *  the byteArray <code>bytes</code> by using the <code>crcTable</code> for the Calculation
	 */
	public final static int updateCrc32(final  int []crcTable, int crc, final byte[] bytes, final int bOff, final int len)
	{
		// The value is inverted before and after the loop, so 0 starts a new checksum and the
		// returned value can be passed back in to continue it.
		crc = ~crc;

		// The table is built lazily on first use, and a built table never has entry 2 equal to 0.
		// The caller keeps the same 256-entry array.
		if (crcTable[2] == 0)
		{
			for (int i = 0; i < 256; i++ )
			{
				int c = i;
				for (int k =0 ; k < 8; k++)
				{
					if ((c & 1) == 1)
						c = 0xedb88320 ^ (c>>>1);
					else
						c >>>= 1;
				}
				crcTable[i] = c;
			}
		}

		for (int i = 0; i < len; i++)
		{
			crc = crcTable[(crc ^ bytes[i + bOff]) & 0xff] ^ (crc>>>8);
		}

		return  (crc ^ 0xffffffff);
	}

}
