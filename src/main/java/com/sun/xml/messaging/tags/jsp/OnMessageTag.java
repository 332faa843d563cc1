package com.sun.xml.messaging.tags.jsp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

/** A Tag to implement a Servlet onMessage.
 */

public class OnMessageTag  extends  SendTag {
  /**
   * True when setUseBody(false) was called. The reply is then taken from the resId attribute
   * instead of from jaxmSend.
   */
  boolean scriptlet  = false;
  String resId = null;
  String receivedId = null;
  boolean validRequest = true;

    /** initialization , if message is a POST
   */
  public int    doStartTag() throws JspException  {
    // The return value only signals a buffered body and is not used.
    super.doStartTag();
    // a pooled tag starts each request valid
    validRequest = true;
    try {
       // The factory is read from application scope, not page scope.
       MessageFactory mf = (MessageFactory)
                pageContext.getServletContext().getAttribute
                        ("jaxmMessageFactory");

      HttpServletRequest sreq = (HttpServletRequest) pageContext.getRequest();
      /*  messages received by a servlet must be Http POST requests */

      boolean validMessage = ("POST".equals(sreq.getMethod()))
                && (sreq.getHeader("SOAPAction") != null);

       if( !validMessage ){
         validRequest = false;
         return SKIP_BODY;
      }

      SOAPMessage msg =   receiveMessage(
        mf,
        (HttpServletRequest) pageContext.getRequest(),
        (HttpServletResponse) pageContext.getResponse()
      );

      // This default must match OnMessageTEI.
      if( receivedId == null) receivedId = "soapMessage" ;

      // If the message could not be built, the body is skipped. validRequest stays true, so
      // doEndTag still runs.
      if( msg == null ) return SKIP_BODY;

      pageContext.setAttribute(receivedId , msg);

      pageContext.setAttribute(receivedId + "Body" ,
                               msg.getSOAPPart().getEnvelope().getBody() );

       // An empty reply is placed under resId so the body can fill it in.
       SOAPMessage reply = mf.createMessage();
       if( resId == null )resId = "soapReply";
       pageContext.setAttribute( resId, reply );

      // define soapMessageHeader
       SOAPHeader sh = msg.getSOAPPart().getEnvelope().getHeader();
      if( sh != null) {
        // The Header attribute is set only when the envelope has a header.
        pageContext.setAttribute(receivedId + "Header" , sh );
      }

    } catch( Exception ex ) {
      // Errors are dumped, and the body is still evaluated.
      dumpException( ex  );
    }
    return EVAL_BODY_TAG;
  }

  /** Call the servlet handler.
   */
  public int  doEndTag() throws JspException {
    if( ! validRequest ) return EVAL_PAGE;

     try {
      // The default is repeated because doStartTag may have returned before setting it.
      if( resId == null )resId = "soapReply";
      SOAPMessage reply = (SOAPMessage)pageContext.getAttribute( resId);

      if( ! scriptlet )  {
        // Unless in scriptlet mode, the reply is the message built by nested tags, and the resId
        // attribute is ignored.
        jaxmSend.initMessage();
        reply = jaxmSend.getMessage();
        if( reply == null )
        {
          if( dL > 0) debug("No reply ");
          return EVAL_PAGE;
        }
      }
      jspDisplayMessage( reply ,
                         (HttpServletRequest) pageContext.getRequest(),
                         (HttpServletResponse) pageContext.getResponse()
        );
      // SKIP_PAGE keeps page text after the tag out of the SOAP reply.
      return SKIP_PAGE ;

    } catch( Exception ex ) {
      dumpException( ex  ) ;
    }
    return EVAL_PAGE;
  }


  /** Writes the reply to the page output, unless the request
   * carries a JAXM-Message header.
   */
  public void   jspDisplayMessage( SOAPMessage reply,
            HttpServletRequest request,HttpServletResponse response)
    throws Exception    {

      // When a JAXM-Message header is present, only status 200 is sent, with no body.
      String jaxmMessage = request.getHeader( "JAXM-Message" );
      boolean send = ( jaxmMessage  !=null );
      if( send ) {
        response.setStatus( HttpServletResponse.SC_OK );
        return ;
      }
      else if( ! send ) {   // a SOAP reply
        if( reply == null ) return ;
          // saveChanges runs first so the MIME headers match the current content.
          if(reply.saveRequired()) reply.saveChanges();
          MimeHeaders m   = reply.getMimeHeaders();

          Iterator   it   = m.getAllHeaders();
          MimeHeader h    = null ;
          while( it.hasNext()) {
            h = (MimeHeader)it.next();
            if( dL > 0) debug("Set " + h.getName() + " " +h.getValue());
            // Content-Length is left out because the body is re-encoded through the JspWriter, so
            // its byte count may differ from the message's.
            if( ! "Content-Length".equals(h.getName()) )    {
              response.setHeader( h.getName(), h.getValue());
            }
          }
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          reply.writeTo( baos );
	  if (dL > 0) debug("Writing response:  " + baos.toString() );

          JspWriter out = pageContext.getOut();

          // The bytes are decoded with the charset the writer encodes with, so they go out as
          // the message wrote them.
          out.print( baos.toString( response.getCharacterEncoding()));
       }
     return ;
  }

  /** Builds the received SOAPMessage from the request headers and body.
    * @return the received SOAPMessage, or null on error.
   */
  public SOAPMessage     receiveMessage(
    MessageFactory mf, HttpServletRequest request,
                    HttpServletResponse response)    {
    if (dL > 0) debug( "In doPost of jsp");
    try {
       SOAPMessage msg = null;

      Enumeration headerNames = request.getHeaderNames();
      MimeHeaders headers     = new MimeHeaders();
      String headerName  = null;
      String headerValue = null;
      while (headerNames.hasMoreElements()) {
        headerName = (String) headerNames.nextElement();
        // Every request header except JAXM-Method becomes a MIME header. getHeader returns only
        // the first value of a repeated header.
        if (!("JAXM-Method".equals(headerName))) {
          headerValue = request.getHeader(headerName);
          headers.addHeader(headerName, headerValue);
        }
      }
      InputStream  is  = request.getInputStream();
      msg =  mf.createMessage(headers, is);

      if (dL > 0) debug("Invoking onMessage");

      return msg;

    } catch( Exception ex ) {
      // Any failure is dumped and null is returned.
      dumpException( ex  );
    }
    return null;
  }

  /* initialize data members
  */
  public void  release() {
    super.release();
    receivedId = null;
    resId      = null;
    scriptlet  = false;
    validRequest = true;
   }


   /** java.jsp.PageContext like attribute List.
   * @param id the name of the page attribute pointing to the received SOAPMessage.
   *
   */
  public void  setMsgId(  String id) {
      receivedId = id;
  }
  /** PageContext attribute containing the reply.
   * @param resIdValue the id of a SOAPMessage used to create a reply;
    * the reply is returned to the client by doEndTag.
   */
  public void  setResId(  String resIdValue)   {
    resId = resIdValue;
  }
  /** if true, the reply is built by the tag's own message, else the
    * SOAPMessage stored under resId is sent.
    */

  public void  setUseBody( boolean useBody)   {
    // The flag is inverted: useBody true means the reply is built by jaxmSend.
    scriptlet =  !useBody;
  }
}
