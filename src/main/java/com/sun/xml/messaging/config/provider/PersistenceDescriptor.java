/*
 * Holds a directory name and a records-per-file count, which default to messages and 10 when built
 * without an element.
 */
package com.sun.xml.messaging.config.provider;

import org.jdom.Element;

public class PersistenceDescriptor
{
    private String directory ;
    private int    recordsPerFile ;
    
    public PersistenceDescriptor() {
	this.directory = "messages";
	this.recordsPerFile = 10 ;
    }
    
    public PersistenceDescriptor(Element persistence) {
	try{
	    this.directory     = persistence.getChildTextTrim("Directory");
	    String recPerFileStr = persistence.getChildTextTrim("RecordsPerFile");
	    // Without a RecordsPerFile child the count stays 0, not 10, and a missing Directory leaves
	    // directory null.
	    if(recPerFileStr != null)
		recordsPerFile = Integer.parseInt(recPerFileStr);
	}catch (Throwable t) {t.printStackTrace();}

    }
    
    public String getDirectory() {
	return directory;
    }
    
    public int getRecordsPerFile() {
    	return recordsPerFile;
    }
	

}
