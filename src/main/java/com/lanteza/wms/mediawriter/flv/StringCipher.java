/*
 * Scrambles strings with an XOR key that shifts by position, and draws random keys to use with it.
 */
package com.lanteza.wms.mediawriter.flv;

import java.util.Random;

public class StringCipher {

	/**
	 * XOR is its own inverse, so a second call with the same key restores the original text.
	 */
	public static String decode(final int key, final String string) {
		try {
			final char[] charArray = string.toCharArray();

			int j = 0;
			final int length = charArray.length;
			// XOR each char with the running key (key + position), masked to 0x5F
			for (; j != length; ++j) {
				// Example: key 75 at position 21 gives (75 + 21) & 0x5F = 96 & 0x5F = 64.
				charArray[j] ^= (key + j) & 0x5F;
			}
			return new String(charArray, 0, length);
		} catch (Exception ex) {
			// A null string fails in toCharArray and ends here, so the caller gets null.
			return null;
		}
	}

	public static int randomKey() {
		try {
			// Result lies in 1..75 inclusive.
			return 1 + new Random().nextInt(75);
		} catch (Exception ex) {
			return 0;
		}
	}
}
