/*
 * Converts between xsd text and java.lang.Double for the decimal-style entries. Subclasses supply
 * only the XSD type name.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

public abstract class GenericDouble implements XSDInterface
{	
    /**
     * JAVA primitive type for generic double.
     */
	private static final String JAVA_GENERIC_DOUBLE_TYPE = "java.lang.Double";
    
    public abstract String getXSDType();
	
    public String getJavaType() 
    {
    	return JAVA_GENERIC_DOUBLE_TYPE;
    }

    public Object parse(String value) throws XSDException
    {
    	Object result = null;
    	
    	// Null passes through as null. The special spellings INF, -INF and NaN are matched
    	// ignoring case before anything reaches the Double constructor.
    	if (value == null)
    	{
    		result = null;    		
    	}
		else if(value.equalsIgnoreCase("INF"))
		{
			result = new Double(Double.POSITIVE_INFINITY);
		}
		else if(value.equalsIgnoreCase("-INF"))
 		{
			result = new Double(Double.NEGATIVE_INFINITY);
		}
		else if(value.equalsIgnoreCase("Nan"))
 		{
			result = new Double(Double.NaN);
		}
		else
		{
	    	// Any other text goes to the Double constructor, so malformed input such as "abc"
	    	// raises NumberFormatException rather than XSDException.
	    	result = new Double(value);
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
    	else if (((Double)object).isInfinite() == true)
    	{
    		// Infinities are written as INF or -INF according to their sign.
    		if (((Double)object).doubleValue() < 0)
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
    		// NaN and finite values use Double.toString, e.g. 2.5 becomes "2.5" and NaN becomes
    		// "NaN".
    		result = object.toString();
    	}
    	
    	return result;
    }
}
