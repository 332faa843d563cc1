/*
 * Maps xsd:boolean text to java.lang.Boolean and back.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDBoolean implements XSDInterface
{
    /**
     * XSD primitive type for boolean value.
     */
	private static final String XSD_BOOLEAN_TYPE = "boolean";

    /**
     * JAVA primitive type for boolean value.
     */
	private static final String JAVA_BOOLEAN_TYPE = "java.lang.Boolean";

    public String getXSDType() 
    {
    	return XSD_BOOLEAN_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_BOOLEAN_TYPE;
    }

    public Object parse (String value) throws XSDException
    {
    	Object result = null;

    	// Null yields null. "1" or "true" in any case gives true, and "0" or "false" gives false.
    	// All other text throws XSDException, including padded forms like " true".
    	if (value == null)
    	{
    		result = null;
    	}
    	else if ((value.equals("1")) || (value.equalsIgnoreCase("true")))
    	{
    		result = new Boolean(true);
    	}
    	else if ((value.equals("0")) || (value.equalsIgnoreCase("false")))
    	{
    		result = new Boolean(false);
    	}
    	else
    	{
    		throw new XSDException("Cannot deserialize boolean '" + value + "'");
    	}
    	
    	return result;
    }

    public String toString (Object object) 
    {
    	if (object != null)
    	{
    		// Output is the lowercase word "true" or "false", so an input of "1" is serialized
    		// back as "true", not "1".
    		return ((Boolean)object).toString();
    	}
    	else
    	{
    		return null;
    	}
    }
}
