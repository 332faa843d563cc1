/*
 * Reuses XSDDateTime conversion with the main pattern switched to HH:mm:ss. Text that does not
 * match still falls back to the inherited yyyy-MM-dd pattern.
 */
package com.renrorel.webService.xsd.types;

public class XSDTime extends XSDDateTime
{
    /**
     * XSD primitive type for time.
     */
	private static final String XSD_TIME_TYPE = "time";

	private String dateFormat = "HH:mm:ss";

	public XSDTime()
	{
		super.setDateFormatString(dateFormat);		
	}
	
    public String getXSDType() 
    {
    	return XSD_TIME_TYPE;
    }
}
