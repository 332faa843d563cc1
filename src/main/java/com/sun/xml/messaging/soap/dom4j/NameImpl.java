/*
 * Adapts dom4j's QName to the SAAJ Name interface, so the SAAJ local name, prefix and URI come
 * straight from the QName getters. The static create methods are the entry points. They send names
 * in the SOAP envelope namespace to dedicated Envelope, Header and Body subclasses, and each
 * instance gets the ElementFactory singleton as its document factory.
 */
package com.sun.xml.messaging.soap.dom4j;

import javax.xml.soap.Name;

import org.dom4j.Namespace;
import org.dom4j.QName;

public class NameImpl extends QName implements Name {
  public static final Namespace soapNamespace = Namespace.get("", "http://schemas.xmlsoap.org/soap/envelope/");

  protected NameImpl(String name) {
    super(name);
    this.setDocumentFactory(ElementFactory.getInstance());
  }
  protected NameImpl(String name, Namespace ns) {
    super(name, ns);
    this.setDocumentFactory(ElementFactory.getInstance());
  }
  public static NameImpl create(String name) {
    return new NameImpl(name);
  }
  public static NameImpl create(String name, String prefix, String uri) {
    Namespace ns = Namespace.get(prefix, uri);
    return create(name, ns);
  }
  /**
   * Envelope, Header and Body are matched without regard to case, so "body" also yields a
   * BodyName; other names in that namespace fall through to plain instances, and a null namespace
   * falls through to the name-only overload.
   */
  public static NameImpl create(String name, Namespace ns) {
    if (ns != null) {
      if (ns.equals(soapNamespace)) {
        if (name.equalsIgnoreCase("Envelope"))
          return createEnvelopeName();
        else if (name.equalsIgnoreCase("Header"))
          return createHeaderName();
        else if (name.equalsIgnoreCase("Body"))
          return createBodyName();
      }
      return new NameImpl(name, ns);
    } else
      return create(name);
  }
  public static NameImpl create(String name, Namespace ns, String qualifiedName) {
    return create(name, ns);
  }
  public static NameImpl createBodyName() {
    return new BodyName();
  }
  public static NameImpl createEnvelopeName() {
    return new EnvelopeName();
  }
  public static NameImpl createHeaderName() {
    return new HeaderName();
  }
  public String getLocalName() {
    return getName();
  }
  public String getPrefix() {
    return getNamespacePrefix();
  }
  public String getURI() {
    return getNamespaceURI();
  }
}
