/*
 * Passes xsd:string values through unchanged, since the serialized text and the java.lang.String
 * object are the same value.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDInterface;

public class XSDString implements XSDInterface 
{
    /**
     * XSD primitive type for string value.
     */
	private static final String XSD_STRING_TYPE = "string";
	
    /**
     * JAVA primitive type for string value.
     */
	private static final String JAVA_STRING_TYPE = "java.lang.String";

    public String getXSDType() 
    {
    	return XSD_STRING_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_STRING_TYPE;
    }

    /**
     * Unlike the other mappings, this declares no XSDException. It returns the input string
     * itself, or null.
     */
    public Object parse(String value)
    {
    	Object result = null;

    	if (value == null)
		{
			result = null;    		
		}
    	else
    	{
    		result = value;    	
    	}

    	return result;
    }
    
    public String toString (Object object) 
    {
    	if (object != null)
    	{
    		// The cast throws ClassCastException if an object that is not a String is passed.
    		return (String)object;
    	}
    	else
    	{
    		return null;
    	}
    }
}
