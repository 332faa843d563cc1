package com.sun.xml.messaging.tags.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.soap.SOAPException;

/* Sets the SOAP body of the enclosing Send, Call or Reply tag
   from the body content of this tag. */

public class  SoapBodyTag     extends   BodyTagSupport {
   String content = null;
   String fileName = null;
   int dL = 0;

   public void  debug( String s) {
     System.out.println("OnMessageTag: " + s);
   }
  /** pass the body content to the parent tag
  */
  public int  doEndTag() throws JspException {
    try {
      // Every exception in this block, including this JspException, is caught below. An error only
      // prints a stack trace, and the page continues.
      if( fileName != null ) {
        throw new JspException(" read from file not implemented "); }
      // doStartTag asks for a buffered body, so the content is available here.
      content = getBodyContent().getString();
      if( dL > 0) debug( "endTag " + content);
      Tag p = getParent();
      // Only the direct parent is checked. CallTag and OnMessageTag qualify because they extend
      // SendTag.
      if( p == null || ! (p instanceof SendTag )) {
        throw new JspException(
                   "SoapBodyTag must be included in Send, Call or Reply ");
      }
      handleContent();

    } catch( Exception ex ) {
      dumpException( ex ) ;
    }
    return EVAL_PAGE ;
  }

 public int  doStartTag() throws JspException {
  return EVAL_BODY_BUFFERED;
 }

  public void  dumpException( Throwable ex ){
    ex.printStackTrace();

    // The cause chain is printed while causes are SOAPExceptions. It stops at the first other
    // cause or at null.
    while( ex instanceof SOAPException )
    {
        ex = ((SOAPException)ex).getCause();
        if( ex  != null) ex.printStackTrace();
    }
  }
  /** the endTag may be the last in Send, Call or Reply
  */
  protected void   handleContent() throws JspException {
    ( (SendTag) getParent()).setSoapBody( content );
  }

  /** initialize data members
  */
  public void  release() {
    // The defaults are restored so a reused tag keeps no content, level or file name.
    content = null;
    dL = 0;
    fileName = null;
  }
  /**
   * @param level 0 (default) no logging.
   */
  public void  setDebug(  int  level) {
    dL = level;
  }

  /** Reading the content from a file is not implemented.
  */
  public    void   setFile(  String  file) {
    fileName = file;
  }
}
