/*
 * Converts xsd:short text to java.lang.Short and back, using the Short constructor and toString.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDShort implements XSDInterface 
{
    /**
     * XSD primitive type for short value.
     */
	private static final String XSD_SHORT_TYPE = "short";
	
    /**
     * JAVA primitive type for short value.
     */
	private static final String JAVA_SHORT_TYPE = "java.lang.Short";
	
    public String getXSDType() 
    {
    	return XSD_SHORT_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_SHORT_TYPE;
    }

    public Object parse(String value) throws XSDException
    {
    	Object result = null;
    	
    	if (value == null)
		{
			result = null;    		
		}
    	else
    	{
    		// Accepts -32768 to 32767. Values such as "40000", or non-numeric text, raise
    		// NumberFormatException rather than XSDException.
    		result = new Short(value);    	
    	}
    	return result;
    }

    public String toString (Object object) 
    {
    	// Null maps to null. Other objects are rendered by their own toString.
    	if (object != null)
    	{
    		return object.toString();
    	}
    	else
    	{
    		return null;
    	}
    }
}
