/*
 * Converts xsd:int text to java.lang.Integer and back, using the Integer string constructor and
 * toString.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDInt implements XSDInterface 
{       
    /**
     * XSD primitive type for int value.
     */
	private static final String XSD_INT_TYPE = "int";
	
    /**
     * JAVA primitive type for int value.
     */
	private static final String JAVA_INT_TYPE = "java.lang.Integer";

    public String getXSDType() 
    {
    	return XSD_INT_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_INT_TYPE;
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
    		// Text outside the 32-bit range, or not a plain decimal integer, raises
    		// NumberFormatException instead of XSDException. Examples are "3000000000" and "1.0".
    		result = new Integer(value);	
    	}
    	
    	return result;
    }
    
    public String toString (Object object) 
    {
    	// Null returns null. Any other object is rendered with its own toString.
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
