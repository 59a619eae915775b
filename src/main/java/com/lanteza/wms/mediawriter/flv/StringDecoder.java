/*
 * Flips each character with an XOR against an incrementing key and makes small random keys. decode
 * returns null when anything throws, such as on null input.
 */
package com.lanteza.wms.mediawriter.flv;

import java.util.Random;

public class StringDecoder
{
	// XORs each char with the low bits of a running key
	public static String decode(String s, int magicKey)
	{
		try
		{
			char[] chars = s.toCharArray();
			int charCount = chars.length;
			for (int pos = 0; pos != charCount;)
				chars[pos++] ^= magicKey++ & ((4 << 4 + 1) - 1 ^ 32);

			return String.valueOf(chars, 0, charCount);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static int randomKey()
	{
		try
		{
			return (new Random()).nextInt(75) + 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
