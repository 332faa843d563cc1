package com.renrorel.util;

/**
 * String helpers.
 */
public class rsuString
{
	/** Value of two hex digits; a bad digit throws NumberFormatException. */
	public static int fromHex(String s)
	{
		return Integer.parseInt(s, 16);
	}
}
