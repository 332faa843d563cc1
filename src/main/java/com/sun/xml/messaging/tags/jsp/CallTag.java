package com.sun.xml.messaging.tags.jsp;

import com.sun.xml.messaging.tags.JaxmCall;

import javax.servlet.jsp.JspException;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

/**
 *
 * A Tag to call a web service and keep its response.
 *
 */
public class  CallTag  extends  SendTag   {

  String resId;

  public CallTag() {
    // This replaces the plain JaxmSend built by SendTag's constructor, so the cast to JaxmCall in
    // doEndTag holds.
    jaxmSend = new JaxmCall();
  }

  /** The call body.
   */
  public int  doEndTag() throws JspException {
    try {
      if( log.isDebugEnabled() ) log.debug( "CallTag.end ");
      if( msgId != null ) {
        Object o = pageContext.getAttribute( msgId );
        if( o instanceof SOAPMessage ) {
          // A page attribute that is not a SOAPMessage is ignored, and the tag's own message is
          // sent.
          jaxmSend.setMessage( (SOAPMessage) o );
        }
      }
      jaxmSend.execute();
       SOAPMessage m = jaxmSend.getMessage();
      SOAPMessage r = ((JaxmCall)jaxmSend).getResponse();

      boolean hasMsgId = msgId != null;

       boolean hasMessage = m != null;
      // The sent message is stored back only when msgId is set and a message exists.
      if( hasMsgId & hasMessage ) {
        pageContext.setAttribute( msgId, m);
      }
      if( resId != null && r!=null ) {
        // The response is stored only when resId is set and a response came back, together with
        // its Body and, when the envelope has one, its Header, the variables CallTEI declares.
        pageContext.setAttribute( resId, r );
        SOAPEnvelope env = r.getSOAPPart().getEnvelope();
        pageContext.setAttribute( resId + "Body", env.getBody() );
        SOAPHeader sh = env.getHeader();
        if( sh != null ) {
          pageContext.setAttribute( resId + "Header", sh );
        }
        }
      return EVAL_PAGE;

    } catch( Exception ex )
    {
      jaxmSend.dumpException( ex ) ;
      throw new JspException( ex.toString());
    }
  }


  
  /** initialize data members.
  */

  public void  release() {
    super.release();
    // super.release installs a plain JaxmSend, so a JaxmCall must be put back here.
    jaxmSend = new JaxmCall();
    resId = null;
  }

 

  /** Sets the page attribute that receives the response SOAPMessage.
   * @param resIdValue the id of the response attribute.
   */
   
  public void  setResId(  String resIdValue )
  { resId = resIdValue; }


}
