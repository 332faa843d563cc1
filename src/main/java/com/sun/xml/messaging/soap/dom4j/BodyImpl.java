/*
 * SOAP Body element whose name comes from NameImpl.createBodyName; body entries are added as
 * ordinary child elements through ElementImpl.
 */
package com.sun.xml.messaging.soap.dom4j;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

public class BodyImpl 
  extends ElementImpl
  implements SOAPBody
{
  public BodyImpl()  
  {    
    super(NameImpl.createBodyName());
  }

  public SOAPBodyElement addBodyElement(Name name)  
    throws SOAPException
  {
    // The cast needs the dom4j factory that builds the child to return a SOAPBodyElement.
    return (SOAPBodyElement)super.addChildElement(name);
  }

  public SOAPFault addFault()  
    throws SOAPException
  {
    throw new TreeException("Not Implemented Yet");
  }

  public SOAPFault getFault()
  {
    return null;
  }

  public boolean hasFault()
  {
    return false;
  }
}
