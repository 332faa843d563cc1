/*
 * Converts xsd:byte text to java.lang.Byte and back, using the Byte string constructor and
 * toString.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDByte implements XSDInterface
{
    /**
     * XSD primitive type for byte value.
     */
	private static final String XSD_BYTE_TYPE = "byte";
	
    /**
     * JAVA primitive type for byte value.
     */
	private static final String JAVA_BYTE_TYPE = "java.lang.Byte";
	
    public String getXSDType() 
    {
    	return XSD_BYTE_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_BYTE_TYPE;
    }

    public Object parse (String value) throws XSDException
    {
    	Object result = null;
    	
    	if (value == null)
		{
			result = null;    		
		}
    	else
    	{
    		// Text outside -128 to 127, or non-numeric text, raises NumberFormatException from the
    		// constructor, not XSDException. For example, "200" fails.
    		result = new Byte(value);	
    	}
    	
    	return result;
    }
    
    public String toString (Object object) 
    {
    	// Null gives null. Otherwise the object's own toString is used, with no check that it is a
    	// Byte.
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
