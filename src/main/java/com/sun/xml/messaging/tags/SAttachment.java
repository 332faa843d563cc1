/*
 * Describes one attachment for JaxmSend: the body text comes from SBody, and the content type and
 * name default to "text/xml" and "none" until set.
 */
package com.sun.xml.messaging.tags;

public class SAttachment  extends SBody {

    String ct="text/xml";
    String name="none";
    String location;
    
    public SAttachment() {
    }

    public String getContentType() {
        return ct;
    }

    public String getName() {
        return name;
    }
    
    public void setContentLocation( String location ) {
        this.location=location;
    }
    
    public void setContentType( String type ) {
        this.ct=type;
    }
    
    public void setName( String n ) {
        this.name=n;
    }

}
