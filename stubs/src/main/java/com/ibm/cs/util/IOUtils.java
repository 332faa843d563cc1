// Stand-in for the IBM utility class com.ibm.cs.util.IOUtils, which no registry serves:
// hands on to BSF's com.ibm.bsf.util.IOUtils.
package com.ibm.cs.util;

import java.io.IOException;
import java.io.Reader;

public class IOUtils
{
	public static String getStringFromReader(Reader r) throws IOException
	{
		return com.ibm.bsf.util.IOUtils.getStringFromReader(r);
	}
}
