/*
 * Converts xsd number text to java.lang.Long and back. XSDInteger and XSDLong inherit this
 * conversion and change only the type name.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDNumber implements XSDInterface 
{	
    /**
     * XSD primitive type for number value.
     */
	private static final String XSD_NUMBER_TYPE = "number";
	
    /**
     * JAVA primitive type for long value.
     */
	private static final String JAVA_NUMBER_TYPE = "java.lang.Long";
	
    public String getXSDType() 
    {
    	return XSD_NUMBER_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_NUMBER_TYPE;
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
    		// Values past the 64-bit range, or with a fraction such as "1.5", raise
    		// NumberFormatException.
    		result = new Long(value);
    	}

    	return result;
    }
    
    public String toString (Object object) 
    {
    	// Null yields null. Otherwise toString is used, which gives plain decimal digits for a
    	// Long.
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
