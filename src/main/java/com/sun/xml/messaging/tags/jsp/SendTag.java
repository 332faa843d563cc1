package com.sun.xml.messaging.tags.jsp;

import com.sun.xml.messaging.tags.JaxmSend;
import com.sun.xml.messaging.tags.SAttachment;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Category;

/**
 *  SendTag constructs a SOAPMessage which can be
 *  modified by subTags and is executed in the end tag.
 *
 */

public class SendTag extends BodyTagSupport    
{
  static Category log=Category.getInstance(SendTag.class);

   /**
    * dL above 0 gates debug calls in subclasses. debug itself checks only the log level.
    */
   int dL=0;
   JaxmSend jaxmSend;
   String msgId;

  public SendTag() {
     jaxmSend = new JaxmSend();
  }
  /**  Pass the SAttachment to contained JaxmSend object.
   * @param text the Attachment data.
   */
  public  void   addAttachment( String text )  {
    // Each call adds one more attachment, and earlier ones are kept.
    SAttachment a = new SAttachment();
    a.addText( text );
    jaxmSend.addAttachment( a );
  }

  /** append to the Debug log.
  */
  public void  debug(  String s) {
    if( log.isDebugEnabled() )
      log.debug( s );
  }

  /** Executes the message, using the SOAPMessage stored under
   *  msgId if there is one.
   * @return the display status of the JSPage.
   * @throws JspException
   */
  public    int  doEndTag()
    throws    JspException {
    try {

      if( msgId != null ) {
        Object o = pageContext.getAttribute( msgId );
        if( o instanceof SOAPMessage ) {
          // A page attribute that is not a SOAPMessage is ignored, and the message built from
          // nested tags is sent.
          jaxmSend.setMessage( (SOAPMessage) o );
        }
      }

       jaxmSend.execute();

      boolean hasMsgId = msgId != null;

      /* always set msgId to sent Message */
      if( hasMsgId ) {
        // The attribute is overwritten with the message actually sent, even if it was not taken
        // from the page.
        pageContext.setAttribute( msgId, jaxmSend.getMessage() );
      }
      return EVAL_PAGE;

    } catch( Exception ex )
    {
      jaxmSend.dumpException( ex ) ;
      // Any failure aborts the page as a JspException.
      throw new JspException( "Jaxm error " + ex.toString());
    }
  }

  public    int  doStartTag()
    throws    JspException {
      // a pooled tag starts each use with no message of an earlier request
      jaxmSend.setMessage( null );
      return EVAL_BODY_BUFFERED;
  }

  /** Pass the Exception to the contained JaxmSend object.
    * @param ex an Exception.
   */
  public void  dumpException( Throwable ex ) {
      jaxmSend.dumpException( ex );
  }

  /** initialize data members
  */

  public void  release() {
    // A fresh JaxmSend drops the body, header, attachments, endpoint and debug level set before.
    // Subclasses must reinstall their own type after calling this.
    jaxmSend = new JaxmSend();
    msgId = null;
    dL    = 0;
  }

  /** Debugging logs. 0 by default, no debugging information.
   * @param level the debug level.
   */
  public    void   setDebug(  int  level) {
    dL = level;
    jaxmSend.setDebug( level );
  }

 
  /** set the URI or Name ot the resource Endpoint in the send or call
   * @param name the name or URI of the resource endpoint.
   */
  public void  setEndpoint(  String name ) {
    jaxmSend.setEndpoint( name );
  }

  /** Sets the page attribute holding the SOAPMessage.
    */
  public void  setMsgId(  String id ) {
    msgId = id;
  }

  /** used by SoapBodyTag.
   */
  public void  setSoapBody(  String body ) {
     jaxmSend.createSBody().addText( body  );
  }

  /** Adds the text to the SOAP header, if not null.
   */
  public void  setSoapHeader(  String header) {
     if( header != null )
      jaxmSend.createSHeader().addText( header  );
  }
}
