/*
 * Reuses XSDDateTime conversion under the XSD name date, with the main pattern switched to
 * yyyy-MM-dd in the constructor.
 */
package com.renrorel.webService.xsd.types;

public class XSDDate extends XSDDateTime
{
    /**
     * XSD primitive type for date.
     */
	private static final String XSD_DATE_TYPE = "date";

	private String dateFormat = "yyyy-MM-dd";
    
	public XSDDate()
	{
		super.setDateFormatString(dateFormat);		
	}
	
    public String getXSDType() 
    {
    	return XSD_DATE_TYPE;
    }
}
