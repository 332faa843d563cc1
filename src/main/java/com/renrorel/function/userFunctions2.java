package com.renrorel.function;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and character set helpers for scripts and the runtime.
 */
public class userFunctions2
{
	public userFunctions2()
	{
	}

	/** The date in value read with pattern, null when it does not parse. */
	public Date parseDate(String value, String pattern)
	{
		try
		{
			return new SimpleDateFormat(pattern).parse(value);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The bytes of text in fromEnc (platform default when null) read back in toEnc. */
	public String translateString(String text, String fromEnc, String toEnc) throws Exception
	{
		byte[] b = fromEnc == null ? text.getBytes() : text.getBytes(fromEnc);
		return new String(b, toEnc);
	}
}
