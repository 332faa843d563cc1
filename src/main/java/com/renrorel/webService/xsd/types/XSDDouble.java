/*
 * Supplies the XSD name double and inherits every java.lang.Double conversion from GenericDouble.
 */
package com.renrorel.webService.xsd.types;

public class XSDDouble extends GenericDouble
{
    /**
     * XSD primitive type for double.
     */
	private static final String XSD_DOUBLE_TYPE = "double";
    
    public String getXSDType() 
    {
    	return XSD_DOUBLE_TYPE;
    }
}
