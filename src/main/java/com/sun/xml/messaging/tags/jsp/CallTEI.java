/*
 * Tells the JSP translator which scripting variables CallTag creates, naming them from the resId
 * attribute so they match the page attributes CallTag.doEndTag stores.
 */
package com.sun.xml.messaging.tags.jsp;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** Extra info for CallTag
 */

public class  CallTEI extends TagExtraInfo {

    /** Return information about the scripting variables to be created.
  */

  public VariableInfo[] getVariableInfo(TagData data) {

    VariableInfo [] info = null;

    String id = data.getAttributeString("resId");

    // Without resId, CallTag stores no response, so an empty array declares nothing.
    if ( id == null ) {
      info = new VariableInfo[0];
    }else {

      // For resId "out" this declares out, outBody and outHeader, visible only after the end tag
      // (AT_END), when CallTag has set them.
      info = new VariableInfo[3];

      info[0] = new VariableInfo( id,
                              "javax.xml.soap.SOAPMessage",
                              true,
                              VariableInfo.AT_END);
      info[1] = new VariableInfo( id + "Body",
                              "javax.xml.soap.SOAPBody",
                              true,
                              VariableInfo.AT_END);

      info[2] = new VariableInfo( id + "Header",
                              "javax.xml.soap.SOAPHeader",
                              true,
                              VariableInfo.AT_END);
    }
    return info;
  }
}
