/*
 * Turns a SOAP message into a string and prints it, taking a message set directly or one looked up
 * by id in the default JaxmContext. Errors are printed, including the cause chain of nested SOAP
 * exceptions, and then rethrown.
 */
package com.sun.xml.messaging.tags;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class DisplayMessage {
    int     debugLevel=0;
    String id;
    SOAPMessage msg;
    
    public DisplayMessage() {
    }


    private void debug( String s ) {
	System.out.println("JaxmDump: " + s );
    }

    /**
     * Follows getCause through each SOAPException in turn, printing every non-null cause, and
     * stops at the first cause that is not a SOAPException.
     */
    private void dumpException( Throwable t ) {
	t.printStackTrace();
	while( t instanceof SOAPException ) {
	    t = ((SOAPException)t).getCause();
	    if( t != null ) t.printStackTrace();
	}
    }
    
    public void execute() throws Exception {
	String s=getMessageAsString();
    if( s!=null)
        System.out.println(s);
    }

    public String getMessageAsString() throws Exception {
	
	if( debugLevel > 0 ) {
	    debug( "dump message " + id );
	}
	// A message set directly wins over the id; once an id lookup succeeds the result is kept in
	// msg, so changing the id later has no effect on this instance.
	if( id==null && msg==null) return null;
    try {
        if( msg == null ) {
            JaxmContext gctx=JaxmContext.getJaxmContext();
            Object o=gctx.getAttribute(id);
            if( ! ( o instanceof SOAPMessage) ) {
        	if( debugLevel > 0 ) {
        	    debug("Not a message " + o );
        	}
        	return null;
            }
            msg=(SOAPMessage)o;
        }
    	
    	ByteArrayOutputStream os= new ByteArrayOutputStream();
    	msg.writeTo(os);
    	// Converts the bytes with the platform default charset.
    	String s=os.toString();
    	if( debugLevel > 0 ) {
    	    debug( "Got string " + s );
    	}
    	
    	return s;
    }catch( Exception t ) {
        dumpException(t);
        throw t;
    }
    }

    public void setDebug( int i ) {
	debugLevel=i;
    }

    public void setMessage( SOAPMessage msg ) {
	this.msg=msg;
    }

    
    public void setMsgId( String s ) {
	this.id=s;
    }

    public void setName( String s ) {
	this.id=s;
    }

}
