package com.sun.xml.messaging.tags;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPMessage;

public class JaxmCall extends JaxmSend {
    String resId;
    SOAPMessage response;

    public JaxmCall() {
    }

    // -------------------- Process directives --------------------

    public void execute() {
	// Failures are logged and stored as lastException rather than thrown; response then is null.
	response=null;
	try {
	    initMessage();
	    initEndpoint();
	    // a stored or preset message skips connection creation in initMessage
	    if( con==null )
		con=SOAPConnection.newInstance();
	    response=con.call( msg, endPoint );
	    if( resId!=null ) {
		// With resId set, the reply is stored in the context under that name.
		gctx.setAttribute( resId, response );
	    }
	    if( debugLevel > 0 )
		debug( "Call ok" );

	} catch( Exception ex ) {
	    dumpException( ex );
	    gctx.setAttribute("lastException", ex );
	}
    }

    // -------------------- Process results --------------------

    public String getResId() {
	return resId;
    }
    
    public SOAPMessage getResponse() {
	return response;
    }
    

    // -------------------- Setters --------------------

    public void setResId( String id ) {
	this.resId=id;
    }


}
