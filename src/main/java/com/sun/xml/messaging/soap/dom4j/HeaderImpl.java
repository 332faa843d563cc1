/*
 * SOAP Header element that adds header entries and selects them by the actor they target,
 * optionally detaching the matches.
 */
package com.sun.xml.messaging.soap.dom4j;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

public class HeaderImpl 
  extends ElementImpl
  implements SOAPHeader
{

  public HeaderImpl()  
  {
      super(NameImpl.createHeaderName());
  }

  public SOAPHeaderElement addHeaderElement(Name name)  
      throws SOAPException
  {
      return (SOAPHeaderElement)super.addChildElement(name);
  }

  public Iterator examineHeaderElements(String actor)
  {
    return getHeaderElements(actor, false);
  }

  public Iterator extractHeaderElements(String actor)
  {
    return getHeaderElements(actor, true);
  }

  public Iterator getHeaderElements(String actor, boolean detach)
  {
    Iterator i = super.getChildElements();

    // A null or empty actor is rejected before any child is examined.
    if (actor == null || actor.equals("")) {
      throw new IllegalArgumentException("Invalid value for actor");
    }

    List elements = new ArrayList();

    while(i.hasNext()) {
        // Every child must be a SOAPHeaderElement, or this cast throws ClassCastException.
        SOAPHeaderElement e = (SOAPHeaderElement)i.next();
        String myActor = e.getActor();
        // elements without an actor are targeted at the next node
        if ((myActor == null) ||  myActor.equals("")) {
            myActor = "http://schemas.xmlsoap.org/soap/actor/next";
        }    
        if (myActor.equalsIgnoreCase(actor)) {
            elements.add(e);
        }
    }
    // Matches are collected first and detached afterwards, so the child iterator never sees the
    // list change under it.
    if (detach) {
      for(int j=0; j < elements.size(); j++) {
        SOAPHeaderElement e = (SOAPHeaderElement)elements.get(j);
        e.detachNode();
      }
    }

    // The returned iterator runs over the collected list, not over the live children.
    return elements.listIterator();
    }
}
