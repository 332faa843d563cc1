/*
 * SOAP header entry that reads and writes the actor and mustUnderstand attributes. The readers
 * accept each attribute either in the SOAP namespace or unqualified and prefer the SOAP-namespaced
 * one; the writers set only the SOAP-namespaced one.
 */
package com.sun.xml.messaging.soap.dom4j;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;

import org.dom4j.Namespace;

public class HeaderElementImpl 
  extends ElementImpl
  implements SOAPHeaderElement
{
  /* package */ Name actorAttName;
  /* package */ Name actorAttNameWithoutNS;
  /* package */ Name mustUnderstandAttName;
  /* package */ Name mustUnderstandAttNameWithoutNS;

  public HeaderElementImpl(NameImpl qname) 
  {
    super(qname);
    // Both constructors build the same four attribute names, one qualified and one unqualified for
    // each attribute.
    actorAttName = NameImpl.create("actor", NameImpl.soapNamespace);
    actorAttNameWithoutNS = NameImpl.create("actor", Namespace.NO_NAMESPACE);
    mustUnderstandAttName = NameImpl.create("mustUnderstand", NameImpl.soapNamespace);
    mustUnderstandAttNameWithoutNS = NameImpl.create("mustUnderstand", Namespace.NO_NAMESPACE);
  }

  public HeaderElementImpl(String name) 
  {
    super(name);
    actorAttName = NameImpl.create("actor", NameImpl.soapNamespace);
    actorAttNameWithoutNS = NameImpl.create("actor", Namespace.NO_NAMESPACE);
    mustUnderstandAttName = NameImpl.create("mustUnderstand", NameImpl.soapNamespace);
    mustUnderstandAttNameWithoutNS = NameImpl.create("mustUnderstand", Namespace.NO_NAMESPACE);
      
  }


  public String getActor()
  {
    /* 
    try the SOAP-namespaced attribute first, then the unqualified one
    */
    String actor = getAttributeValue(actorAttName);
    if (actor  == null) {
        actor = getAttributeValue(actorAttNameWithoutNS);
    } 
    return actor;
  }

  public boolean getMustUnderstand()
  {
    String mu = getAttributeValue(mustUnderstandAttName);
    if (mu == null) {
        mu = getAttributeValue(mustUnderstandAttNameWithoutNS);
    } 
    // Only the exact string "1" yields true; "0", "true", any other text or an absent attribute
    // give false.
    if ((mu != null) && (mu.equals("1"))) {
        return true;
    }
    return false;
  }

  public void setActor(String actorUri)
  {
      try {
          // Removing first keeps a single SOAP-namespaced actor attribute; an unqualified actor is
          // left in place, but getActor no longer reaches it.
          removeAttribute(actorAttName);
          addAttribute(actorAttName, actorUri);
      } catch (SOAPException e) {
      }
  }

  public void setMustUnderstand(boolean mustUnderstand)
  {
      try {
          removeAttribute(mustUnderstandAttName);
          // true is written as "1", the value getMustUnderstand tests for, and false as "0".
          addAttribute(mustUnderstandAttName, mustUnderstand ? "1" : "0");
      } catch (SOAPException e) {
      }
  }
}
