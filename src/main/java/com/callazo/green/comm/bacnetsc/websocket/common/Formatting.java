package com.callazo.green.comm.bacnetsc.websocket.common;

/**
 * {@code Formatting} shortens strings and byte arrays for log output.
 */
public class Formatting
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Formatting() {}

	/**
	 * Returns the string cut to at most max characters; a cut string ends with "...".
	 */
	public static String limitedString(String s, int max)
	{
		if (s == null)
			return "null";
		if (s.length() <= max)
			return s;
		// With max below 3 the result is just "..." and so longer than max; e.g. "abcdef" with max
		// 2 gives "...", with max 5 gives "ab...".
		return s.substring(0, Math.max(0, max - 3)) + "...";
	}

	/**
	 * Returns the bytes as space-separated hex pairs, at most max bytes; more bytes end with "...".
	 */
	public static String toHex(byte[] data, int max)
	{
		if (data == null)
			return "null";
		int count = Math.min(data.length, max);
		StringBuilder sb = new StringBuilder(count * 3 + 3);
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				sb.append(' ');
			// Masking after the shift drops the sign bits of a negative byte, e.g. byte -1 gives
			// "FF".
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		}
		if (data.length > count)
			sb.append(" ...");
		return sb.toString();
	}
}
