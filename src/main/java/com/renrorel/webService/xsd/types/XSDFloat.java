/*
 * Converts between xsd:float text and java.lang.Float, treating infinities and NaN as special
 * spellings.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public class XSDFloat implements XSDInterface 
{  
    /**
     * XSD primitive type for float.
     */
	private static final String XSD_FLOAT_TYPE = "float";
	
    /**
     * JAVA primitive type for float.
     */
	private static final String JAVA_FLOAT_TYPE = "java.lang.Float";

    public String getXSDType() 
    {
    	return XSD_FLOAT_TYPE;
    }

    public String getJavaType() 
    {
    	return JAVA_FLOAT_TYPE;
    }

    public Object parse(String value) throws XSDException
    {
	   	Object result = null;

    	// Null passes through. INF, -INF and NaN are matched ignoring case, so "inf" or "nan" also
    	// parse.
    	if (value == null)
    	{
    		result = null;    		
    	}
		else if(value.equalsIgnoreCase("INF"))
		{
			result = new Float(Float.POSITIVE_INFINITY);
		}
		else if(value.equalsIgnoreCase("-INF"))
 		{
			result = new Float(Float.NEGATIVE_INFINITY);
		}
		else if(value.equalsIgnoreCase("Nan"))
 		{
			result = new Float(Float.NaN);
		}
		else
		{
	    	// Other text goes to the Float constructor. Malformed text raises
	    	// NumberFormatException, and values beyond float range, such as "1e40", become
	    	// Infinity.
	    	result = new Float(value);
		}
     	return result;
    }

    public String toString (Object object) 
    {
    	String result = null;
    	
    	if (object == null)
		{
			result = null;
    	}
    	else if (((Float)object).isInfinite() == true)
    	{    		
    		// Only infinities get XSD spellings, chosen by sign. NaN falls through to toString and
    		// prints as "NaN".
    		if (((Float)object).floatValue() < 0)
    		{
    			result = "-INF";
    		}
    		else
    		{
    			result = "INF";
    		}
		}
    	else
    	{
    		// Finite values use Float.toString, which can produce exponent form, e.g. 1.0E10.
    		result = object.toString();
    	}
    	
    	return result;
    }
}
