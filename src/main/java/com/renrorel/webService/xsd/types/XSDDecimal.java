/*
 * Supplies the XSD name decimal and inherits all java.lang.Double conversion from GenericDouble.
 */
package com.renrorel.webService.xsd.types;

public class XSDDecimal extends GenericDouble
{    
    /**
     * XSD primitive type for decimal.
     */
	private static final String XSD_DECIMAL_TYPE = "decimal";

    public String getXSDType() 
    {
    	return XSD_DECIMAL_TYPE;
    }
}
