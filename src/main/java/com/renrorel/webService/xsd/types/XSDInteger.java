/*
 * Uses the same Long conversion as XSDNumber, reported under the XSD name integer.
 */
package com.renrorel.webService.xsd.types;

public class XSDInteger extends XSDNumber
{
	private static final String XSD_INTEGER_TYPE = "integer";
	
    public String getXSDType() 
    {
    	return XSD_INTEGER_TYPE;
    }
}
