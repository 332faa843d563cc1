/*
 * Prepares a SOAP message and an endpoint for sending through a named JaxmContext. initMessage
 * reuses a message stored under msgId or set directly; otherwise it builds an envelope from the
 * SHeader and SBody text plus the attachments, and stores the new message under msgId.
 * initEndpoint then builds a URLEndpoint from the endpoint name. Both look up the context first,
 * and failures are printed and recorded under "lastException" in that context instead of being
 * thrown.
 */
package com.sun.xml.messaging.tags;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.xml.messaging.URLEndpoint;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class JaxmSend {
    String endpointS;
    URL endpointURL;
    boolean reuseConnection=true;
    int debugLevel=0;
    

    /**
     * Key under which the message is looked up and stored in the JaxmContext.
     */
    String msgId;
    
    /** JaxmContext name that is to be used for storage and lookups.
     */
    String jaxmCtx;


    SBody sbody;
    SHeader sheader;
    Vector attachments = new Vector();
    public final static String SOAP_ENV_NS=
    "http://schemas.xmlsoap.org/soap/envelope/";
    
    SOAPConnection con;
    SOAPMessage msg;
    URLEndpoint endPoint;

    JaxmContext gctx;

    public JaxmSend() {
    }

    // -------------------- Process directives --------------------

    public void addAttachment( SAttachment at ) {
	attachments.addElement( at );
    }

    public SBody createSBody() {
	sbody = new SBody();
	return sbody ;
    }

    public SHeader createSHeader() {
	sheader =new SHeader();
	return sheader;
    }
    
    public void debug( String s ) {
	System.out.println("JaxmSend: " + s );
    }
    public void dumpException( Throwable t ) {
	t.printStackTrace();
	while( t instanceof SOAPException ) {
	    t = ((SOAPException)t).getCause();
	    if( t != null ) t.printStackTrace();
	}
    }

    /** Send the message.
     */
    public void execute() throws Exception {

	try {
	    initMessage();
	    initEndpoint();
	    if( debugLevel > 0 ) {
		debug( "Sent message");
	    }
	} catch( Exception ex) {
	    dumpException(ex);
	    // gctx is already set here, because initMessage assigns it before its own try block.
	    gctx.setAttribute("lastException", ex );
	}
    }

    // -------------------- Process results --------------------

    public SOAPMessage getMessage() {
	return msg;
    }

    public String getMsgId() {
	return msgId;
    }

    // -------------------- Internal Methods --------------------


    public void initEndpoint() throws Exception {
	gctx=JaxmContext.getJaxmContext( jaxmCtx );

	try {
	    // Without a name the endpoint defaults to "endpoint". The URLEndpoint is built from this
	    // name, and endpointURL is only passed to the context as a mapping.
	    if( endpointS == null) endpointS="endpoint";
	    
	    // Register this endpoint with jaxm-provider

	    if( endpointURL != null ) {
	        // XXX see issues with URIMappings or Registries
		// XXX it can't be the responsability of the bean to
		// decide which provider to use or how. Better to have
		// it set on the JaxmContext !
		gctx.addURIMapping( endpointS, endpointURL );
	    }

	    endPoint=new URLEndpoint( endpointS );

	} catch (Exception ex) {
	    gctx.setAttribute("lastException", ex );
	    dumpException( ex );
	}
    }

    /* Override this if you want to change the details of sending the
       message
     */
    public void initMessage() throws Exception {
	gctx=JaxmContext.getJaxmContext( jaxmCtx );

	try {

	    // A msgId lookup overwrites any message given through setMessage. When nothing is stored
	    // under the id it writes null, so a new message is built.
	    if( msgId!=null ) {
		// XXX check if it's a soap message !!!!
		msg=(SOAPMessage)gctx.getAttribute(msgId);
	    }
    	// An existing message returns here before the connection is created, leaving con as it
    	// was.
    	if( msg!=null ) return;
	    
	    con=SOAPConnection.newInstance();
	    MessageFactory mf=MessageFactory.newInstance();
	    
	    msg=prepareMessage( mf );
	    
	    prepareAttachments( msg );

	    if( debugLevel > 0 )
		debug("Created SOAPPart");
	    
	    // Storing the built message lets a later tag with the same msgId reuse it instead of
	    // building it again.
	    if( msgId!=null ) {
		if( debugLevel > 0 )
		    debug("Set " + msgId);
		gctx.setAttribute( msgId, msg );
	    }
	} catch (Exception ex) {
	    gctx.setAttribute("lastException", ex );
	    dumpException( ex );
	}
    }        

    /**
     * Example: with no header and body text <a/>, this appends the envelope start tag, then
     * <SOAP-ENV:Body><a/></SOAP-ENV:Body>, then the closing envelope tag and a newline. A missing
     * header or body element is simply left out, and the SHeader and SBody text goes in unescaped.
     */
    public void msg2SB(StringBuffer body) {
        body.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\""+ SOAP_ENV_NS + "\" >");
	if( sheader != null ) {
	    body.append("<SOAP-ENV:Header>");
	    body.append( sheader.getBody() );
	    body.append("</SOAP-ENV:Header>");	    
	}
	if( sbody!=null ) {
	    body.append("<SOAP-ENV:Body>");
	    body.append( sbody.getBody() );
	    body.append("</SOAP-ENV:Body>");
	}
	body.append("</SOAP-ENV:Envelope>\n");
    }
    
    public void prepareAttachments( SOAPMessage msg) throws SOAPException {
	for( int i=0; i< attachments.size(); i++ ) {
	    AttachmentPart ap = msg.createAttachmentPart();
	    SAttachment satt=(SAttachment)attachments.elementAt(i);
	    // setContent below sets the part's content type again from the attachment, which is
	    // text/xml unless the SAttachment was given another.
	    ap.setContentType( "text/xml" );
	
	    // XXX application/soap+xml !!!
	    String ct ="text/plain";
	    new StringDataSource( satt.getBody(),
					    satt.getContentType(),
					    satt.getName());
	    ap.setContent( satt.getBody(), satt.getContentType());
	    msg.addAttachmentPart( ap );
	    if( debugLevel > 0 )
		debug("Added attachment " + i );
	}
	// XXX complete attachments
    }

    public SOAPMessage prepareMessage(MessageFactory mf)
	throws SOAPException, IOException {
	StringBuffer body= new StringBuffer();
	msg2SB( body );
	MimeHeaders headers= new MimeHeaders();
	// text/xml marks the stream as a single SOAP 1.1 envelope rather than a multipart MIME
	// package.
	headers.setHeader("Content-Type", "text/xml" );
	// no XML declaration: the envelope text goes in as UTF-8
	return mf.createMessage( headers,
					  new ByteArrayInputStream(body.toString().getBytes("UTF-8")));
    }

    // -------------------- Setters --------------------

    public void setDebug( int i ) {
	debugLevel=i;
    }
    public void setEndpoint( String e ) {
	this.endpointS=e;
    }

    public void setJaxmContext( String name ) {
	this.jaxmCtx = name; 
    }
    
    public void setMessage( SOAPMessage msg ) {
	this.msg=msg;
    }

    public void setMsgId( String id ) {
	this.msgId=id;
    }
   
    public void setRemoteURL( String s ) {
	// A malformed URL is printed and leaves endpointURL unchanged.
	try {
	    endpointURL=new URL( s );
	} catch( MalformedURLException ex ) {
	    ex.printStackTrace();	
	}
    }
    
    public void setReuseConnection( boolean b ) {
	reuseConnection=b;
    }
}
