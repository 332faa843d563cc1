/*
 * Describes a provider: its name, version pair and supported profile names. The no-argument
 * constructor keeps the field defaults, version 0.5 with the single profile ebxml. The other
 * constructor replaces all four fields, with null profiles when MessageUtil.createMetaData finds
 * none.
 */
package com.sun.xml.messaging.client.remote;

import javax.xml.messaging.ProviderMetaData;

public class ProviderMetaDataImpl implements ProviderMetaData
{
	private String name = "Sun Microsystems, Inc. JAXM Reference Implementation - Remote";
	private int majorVersion = 0;
	private int minorVersion = 5;
	private String[] profiles = { "ebxml" };

	public ProviderMetaDataImpl ()
	{
	}

	public ProviderMetaDataImpl (String name, int majorVersion, int minorVersion, String[] profiles)
	{
		this.name = name;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.profiles = profiles;
	}

	public int getMajorVersion ()
	{
		return(majorVersion);
	}

	public int getMinorVersion ()
	{
		return(minorVersion);
	}

	public String getName ()
	{
		return(name);
	}

	public java.lang.String[] getSupportedProfiles ()
	{
		return(profiles);
	}
}
