/*
 * Holds a maximum retry count and a retry interval, read from an element's Retry child or set to
 * fixed defaults.
 */
package com.sun.xml.messaging.config.provider;

import org.jdom.Element;

public class ErrorDescriptor
{
    private long maxRetries   ;
    private long retryInterval   ;
    
    public ErrorDescriptor() {
	maxRetries   = 100 ;
	retryInterval   = 2000 ;	
    }
    
   public ErrorDescriptor(Element error){
	try{
		String maxRetryStr = error.getChild("Retry").getChildTextTrim("MaxRetries");
		// Unlike the defaults, both fields start at 0 here. A missing or non-numeric MaxRetries
		// leaves both at 0, and a bad RetryInterval keeps the parsed count with an interval of 0.
		maxRetries = Integer.valueOf(maxRetryStr).longValue();
		String retryIntervalStr = error.getChild("Retry").getChildTextTrim("RetryInterval");
		retryInterval=Integer.valueOf(retryIntervalStr).longValue();
		
	}catch(Throwable t) {t.printStackTrace();}
   }
   
   public long getMaxRetries() {
   	return maxRetries;
   }
   public long getRetryInterval() {
   	return retryInterval;
   }
}
