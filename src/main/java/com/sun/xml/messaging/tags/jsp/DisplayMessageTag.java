package com.sun.xml.messaging.tags.jsp;

import com.sun.xml.messaging.tags.DisplayMessage;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.soap.SOAPMessage;

/**
 * A Tag to display a SOAPMessage. There is one, optional
 * attribute, which is the debug value.
 */

public class DisplayMessageTag  extends   BodyTagSupport  {

 DisplayMessage displayMessage;
 String msgId = null;

  public DisplayMessageTag() {
    displayMessage = new DisplayMessage();
  }

  /** The end handler. 
  */

  public int   doEndTag() throws JspException {
    try {

      // Without msgId nothing is written and the page continues.
      if( msgId == null ) return EVAL_PAGE;

      // An attribute that is not a SOAPMessage throws ClassCastException here, which is rethrown
      // below as JspException.
      SOAPMessage msg = (SOAPMessage)
              pageContext.getAttribute( msgId );


       displayMessage.setMessage( msg );
      String  s  = displayMessage.getMessageAsString();

      if( s != null ) {
        // The XML is escaped so the page shows it as text instead of parsing it as markup.
        s = xmlEscape( s );
        JspWriter out = pageContext.getOut();
        out.write( s );
      }
      return EVAL_PAGE;

    } catch( Exception ex ){
      throw new JspException(  ex.toString() );
    }
  }

  /** the body is buffered.
  */

  public int  doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  // initialize data members

  public void  release() {
    displayMessage = new DisplayMessage();
    msgId = null;
  }

  /** Sets the debug level of the message display.
   * @param level the debug level.
   */
  public void setDebug(  int  level) {
    displayMessage.setDebug( level);
  }

  public void setMsgId( String id ) {
    msgId = id;
  }

  /**
   * Only '<' and '>' are replaced: "a<b>" becomes "a&lt;b&gt;". Every other character passes
   * unchanged. A null argument throws NullPointerException.
   */
  static public String xmlEscape( String soapBody) {

    StringBuffer xmlBuf = new StringBuffer();

    for( int i=0; i< soapBody.length(); i++ ) {
      char ch = soapBody.charAt( i );
      if( ch == '<') {
        xmlBuf.append( "&lt;" );
      } else {
        if( ch == '>') {
          xmlBuf.append( "&gt;" );
        }
        else {
          xmlBuf.append( ch );
        }
      }
    }
    return xmlBuf.toString();
  }



}
