/*
 * Makes a dom4j text node usable as a SAAJ Text node by mapping the SAAJ calls onto dom4j's
 * detach, getText and parent accessors; recycling only detaches the node, and isComment always
 * returns false.
 */
package com.sun.xml.messaging.soap.dom4j;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.Text;

import org.dom4j.Element;
import org.dom4j.tree.DefaultText;

public class TextImpl extends DefaultText implements Text {

  public TextImpl(String t) {
    super(t);
  }
  public void detachNode() {
    super.detach();
  }
  public SOAPElement getParentElement() {
    return (SOAPElement) super.getParent();
  }
  public String getValue() {
    return super.getText();
  }
  public boolean isComment() {
    return false;
  }
  public void recycleNode() {
    detachNode();
  }
  public void setParentElement(SOAPElement e) throws SOAPException {
    super.setParent((Element) e);
  }
}
