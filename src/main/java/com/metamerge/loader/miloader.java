package com.metamerge.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the installed templates: the configuration (fileConfig format) that names the
 * project's connector, parser and listener classes under "renrorel.*" items. RS loads it into
 * its system configuration, where lookups go when the main configuration lacks an item.
 */
public class miloader
{
	/** The class path resource of the templates. */
	public static final String TEMPLATES = "/com/metamerge/loader/templates.cfg";

	/**
	 * The text of the templates resource (UTF-8), or "" when the resource is missing.
	 */
	public static String getSysConfig() throws Exception
	{
		InputStream in = miloader.class.getResourceAsStream(TEMPLATES);
		if (in == null) return "";
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bo.write(buf, 0, n);
			return new String(bo.toByteArray(), "UTF-8");
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing more to read
			}
		}
	}
}
