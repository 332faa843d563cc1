/*
 * Inherits the XSDNumber Long conversion and reports the XSD name long instead.
 */
package com.renrorel.webService.xsd.types;

public class XSDLong extends XSDInteger
{
	private static final String XSD_LONG_TYPE = "long";
	
    public String getXSDType() 
    {
    	return XSD_LONG_TYPE;
    }
}
