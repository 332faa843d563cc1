/*
 * Declares the scripting variables OnMessageTag sets when it receives a SOAP message. These are
 * the reply under resId, defaulting to "soapReply", and the received message with its Body and
 * Header under msgId, defaulting to "soapMessage".
 */
package com.sun.xml.messaging.tags.jsp;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * A TagExtraInfo class
 */

public class  OnMessageTEI extends TagExtraInfo {

  public VariableInfo[] getVariableInfo(TagData data) {

    String inId = data.getAttributeString("msgId");
    if( inId == null ) inId = "soapMessage";

    String resId = data.getAttributeString("resId");
    if( resId == null ) resId = "soapReply";

    // All four are AT_BEGIN, so they are usable inside the tag body. OnMessageTag sets none of
    // them for a request that is not a POST with SOAPAction, and the Header only when the envelope
    // has one.
    VariableInfo[] viArray = new VariableInfo[4];

    viArray[0] = new VariableInfo( resId,
                                   "javax.xml.soap.SOAPMessage",
                                   true,/* declare */
                                   VariableInfo.AT_BEGIN);

    viArray[1] = new VariableInfo( inId,
                                   "javax.xml.soap.SOAPMessage",
                                   true,/* declare */
                                   VariableInfo.AT_BEGIN);

    viArray[2] = new VariableInfo( inId + "Body",
                                   "javax.xml.soap.SOAPBody",
                                   true,/* declare */
                                   VariableInfo.AT_BEGIN);

    viArray[3] = new VariableInfo( inId + "Header",
                                   "javax.xml.soap.SOAPHeader",
                                   true,/* declare */
                                   VariableInfo.AT_BEGIN);

    return viArray;
  }
}
