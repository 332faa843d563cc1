/*
 * SOAP body child element: an ElementImpl that also satisfies SOAPBodyElement and adds no
 * behaviour of its own.
 */
package com.sun.xml.messaging.soap.dom4j;

import javax.xml.soap.SOAPBodyElement;

public class BodyElementImpl 
  extends ElementImpl
  implements SOAPBodyElement
{

  public BodyElementImpl(NameImpl qname) 
  {
    super(qname);
  }

  public BodyElementImpl(String name) 
  {
    super(name);
  }


}
