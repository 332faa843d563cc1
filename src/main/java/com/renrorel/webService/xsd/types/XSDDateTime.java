/*
 * Converts between xsd date/time text and java.util.Date with SimpleDateFormat. It uses a main
 * pattern that subclasses can swap and a fixed date-only fallback for parsing.
 */
package com.renrorel.webService.xsd.types;

import com.renrorel.webService.xsd.XSDException;
import com.renrorel.webService.xsd.XSDInterface;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XSDDateTime implements XSDInterface
{
	/**
	 * Main pattern, read by both parse and toString on each call. XSDDate and XSDTime replace it
	 * through setDateFormatString.
	 */
	private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
	private String additionalDateFormat = "yyyy-MM-dd";
    /**
     * XSD primitive type for dateTime.
     */
	private static final String XSD_DATETIME_TYPE = "dateTime";

    /**
     * JAVA primitive type for dateTime.
     */
	private static final String JAVA_DATETIME_TYPE = "java.util.Date";

    public String getXSDType()
    {
    	return XSD_DATETIME_TYPE;
    }
	
    public String getJavaType() 
    {
    	return JAVA_DATETIME_TYPE;
    }
    
    /**
     * Null input returns null; text that matches no pattern throws XSDException.
     */
    public Object parse(String value) throws XSDException 
    {
    	Date result = null;
    	
    	if(value == null)
		{
    		result = null;
		}
    	else
    	{			
    		// Parsing with a ParsePosition returns null on failure instead of throwing. It reads
    		// only a matching prefix, so trailing text such as a zone suffix is ignored. The value
    		// is read in the JVM default time zone, and each call creates a new formatter.
    		result = new SimpleDateFormat(dateFormat).parse(value, new ParsePosition(0));
    	   	if(result == null)
           	{    
    			// fall back to the plain date format
    			result = new SimpleDateFormat(additionalDateFormat).parse(value, new ParsePosition(0));
           	}
    	   	// Input counts as invalid only after both patterns fail. The message uses getXSDType,
    	   	// so each subclass reports its own type name.
    	   	if(result == null)
    	   	{
    	   		throw new XSDException("Cannot deserialize " + getXSDType() + " '" + value + "'");
    	   	}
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
		else
		{
			// Formatting uses the main pattern, never the fallback. A dateTime parsed from
			// date-only text therefore comes back with a T00:00:00 time.
			result = new SimpleDateFormat(dateFormat).format(object,new StringBuffer(""), new FieldPosition(0)).toString();
		}
    	
    	return result;
    }

    protected String getDateFormatString()
    {
    	return dateFormat;
    }
    
    protected void setDateFormatString(String format)
    {
    	dateFormat = format;
    }
}
