package com.renrorel;

/**
 * Implemented by connectors, EventHandlers and switchboards to report their version.
 */
public interface VersionInfoInterface
{
	public String getVersion();
}
