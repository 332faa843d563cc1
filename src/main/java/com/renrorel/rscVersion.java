package com.renrorel;

/**
 * The version shown in the start banner.
 */
public class rscVersion
{
	public static String version()
	{
		return "Version 1.0";
	}
}
