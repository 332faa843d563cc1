/*
 * SOAPElement implementation layered on dom4j's DefaultElement: each SAAJ call is forwarded to the
 * matching dom4j operation. Names passed in as javax.xml.soap.Name are cast straight to QName or
 * NameImpl, so they must be NameImpl instances such as those NameCache and NameImpl.create
 * produce. Child elements are created by dom4j's document factory, and the casts back to
 * SOAPElement depend on that factory returning SOAP element classes.
 */
package com.sun.xml.messaging.soap.dom4j;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public class ElementImpl 
  extends DefaultElement
  implements SOAPElement
{
  /* package */ Name encodingStyleAttName;
  
  public ElementImpl(NameImpl qname) 
  {
    super(qname);
    // Every instance builds its own SOAP-namespaced encodingStyle name, which getEncodingStyle
    // reads and setEncodingStyle replaces.
    encodingStyleAttName = NameImpl.create("encodingStyle", NameImpl.soapNamespace);
  }
  
  public ElementImpl(String name) 
  {
    super(name);
    encodingStyleAttName = NameImpl.create("encodingStyle", NameImpl.soapNamespace);
  }


  public SOAPElement addAttribute(Name name, String value)
    throws SOAPException
  {
    super.addAttribute((QName) name, value);
    return this;
  }

  public SOAPElement addChildElement(String localName)
    throws SOAPException
  {
    return addChildElement(NameImpl.create(localName));
  }

  public SOAPElement addChildElement(String localName, String prefix)
    throws SOAPException
  {
    // The prefix is resolved against the namespaces in scope for this element; no new declaration
    // is made.
    return addChildElement(NameImpl.create(localName, getNamespaceForPrefix(prefix)));
  }

  public SOAPElement addChildElement(String localName, String prefix, String uri)
    throws SOAPException
  {
    // Namespace.get builds the namespace straight from prefix and uri, with no lookup of
    // declarations in scope.
    return addChildElement(NameImpl.create(localName, Namespace.get(prefix, uri)));
  }

  public SOAPElement addChildElement(Name name)
    throws SOAPException
  {
    NameImpl n = (NameImpl)name;
    // addElement builds the child through dom4j's document factory and appends it here; the
    // SOAPElement cast fails if that factory returns another Element type.
    return (SOAPElement)super.addElement(n);
  }

  public SOAPElement addNamespaceDeclaration(String prefix, String uri)
    throws SOAPException
  {
    super.addNamespace(prefix, uri);
    return this;
  }

  public SOAPElement addTextNode(String text)
    throws SOAPException
  {
    return (SOAPElement)super.addText(text);
  }


  public void detachNode()
  {
    super.detach();
  }

  public Iterator getAllAttributes()
  {
      return new Iterator() {
          // The iterator walks dom4j's attribute list and yields each attribute's QName rather
          // than the attribute itself; remove() deletes through that list.
          Iterator orig = ElementImpl.super.attributes().listIterator();
        public boolean hasNext()
        {
            return orig.hasNext();
        }
        
        public Object next()
        {
            org.dom4j.Attribute attrib = (org.dom4j.Attribute)orig.next();
            return attrib.getQName();
        }
        public void remove()
        {
            orig.remove();
        }
      };
  }

  public String getAttributeValue(Name name)
  {
    return super.attributeValue((QName) name) ;
  }

  public Iterator getChildElements()
  {
    return super.elementIterator();
  }

  public Iterator getChildElements(Name name)
  {
    return super.elementIterator((QName) name);
  }

  public Name getElementName()
  {
    return (Name) super.getQName();
  }

  public String getEncodingStyle()
  {
    return getAttributeValue(encodingStyleAttName);
  }

  public Iterator getNamespacePrefixes()
  {
    return new Iterator() {
        // Yields the prefix of each namespace in additionalNamespaces, one string per declaration.
        Iterator namespaces = ElementImpl.this.additionalNamespaces().listIterator();
        public boolean hasNext()
        {
            return namespaces.hasNext();
        }
        public Object next()
        {
            Namespace ns = (Namespace)namespaces.next();
            return ns.getPrefix();
        }
        public void remove()
        {
            namespaces.remove();
        }
    };
  }

  public String getNamespaceURI(String prefix)
  {
      Namespace ns = getNamespaceForPrefix(prefix);
      if (ns != null)
          return ns.getURI();
      return null;
  }

  public SOAPElement getParentElement()
  {
    return (SOAPElement) super.getParent();
  }

  public String getValue()
  {
    return super.getText();
  }

  public void recycleNode()
  {
      // Recycling only detaches the node from its parent; nothing is pooled.
      detachNode();
  }

  public boolean removeAttribute(Name name)
  {
      // When no attribute with this name is present, the method returns false and changes nothing.
      org.dom4j.Attribute attrib = attribute((QName) name);
      if (attrib != null) {
          return super.remove(attrib);
      }
      return false;
  }

  public boolean removeNamespaceDeclaration(String prefix)
  {
      org.dom4j.Namespace ns = getNamespaceForPrefix(prefix);
      if (ns != null) {
          return super.remove(ns);
      }
      return false;
  }

  public void setEncodingStyle(String encodingStyle)
    throws SOAPException
  {
    // Removing first leaves exactly one encodingStyle attribute, holding the new value.
    removeAttribute(encodingStyleAttName);
    addAttribute(encodingStyleAttName,encodingStyle);
  }

  public void setParentElement(SOAPElement element)
  {
    super.setParent((Element)element);
  }
    
}
