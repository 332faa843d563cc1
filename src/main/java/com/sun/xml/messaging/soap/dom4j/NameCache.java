/*
 * QName cache that replaces dom4j's default so every name it creates is a NameImpl bound to the
 * owning ElementFactory. Names are looked up per namespace by local name and created only on a
 * miss, so repeated requests return the same instance.
 */
package com.sun.xml.messaging.soap.dom4j;

import java.util.Map;

import org.dom4j.Namespace;

/** <p><code>NameCache</code> is a cache of QName instances. The dotted QName
  * strings allow for common QName instances to be located and reused.</p>
  *
  * @see org.dom4j.QName
  *
  */

class NameCache extends org.dom4j.tree.QNameCache {

  /**
   * Attached to each new name as its document factory; the no-argument constructor leaves it null.
   */
  ElementFactory factory;

  /** Creates a new cache of QName instances. */
  public NameCache()
  {
  }
  
  public NameCache(ElementFactory factory)
  {
    super(factory);
    this.factory = factory;
  }
  
  public org.dom4j.QName get(String name) 
  {
      org.dom4j.QName answer =(org.dom4j.QName) super.noNamespaceCache.get(name);
      if (answer == null) {
          answer = NameImpl.create(name);
          answer.setDocumentFactory(factory);
          super.noNamespaceCache.put(name, answer);
      }
      return answer;
  }
  
  public org.dom4j.QName get(String qualifiedName, String uri) 
  {
    // Splits at the first colon, so "soap:Body" gives prefix "soap" and local name "Body"; a name
    // without a colon uses Namespace.get(uri), with no prefix.
    int index = qualifiedName.indexOf(':');
    if (index < 0) {
        return get(qualifiedName, Namespace.get(uri));
    } else {
        String name = qualifiedName.substring(index+1);
        String prefix = qualifiedName.substring(0, index);
        return get(name, Namespace.get(prefix,uri));
    }

  }

  public org.dom4j.QName get(String name, org.dom4j.Namespace namespace) 
  {
    Map cache = super.getNamespaceCache(namespace);

    org.dom4j.QName answer =(org.dom4j.QName) cache.get(name);

    if (answer == null) {
        answer = NameImpl.create(name, namespace);
        answer.setDocumentFactory(factory);
        cache.put(name, answer);
    }
    return answer;
  }

  public org.dom4j.QName get(String localName, org.dom4j.Namespace namespace, String qualifiedName) 
  {
    Map cache = super.getNamespaceCache(namespace);

    // Keyed by local name only, so a later call with the same local name and namespace but another
    // qualified name gets the first instance.
    org.dom4j.QName answer =(org.dom4j.QName) cache.get(localName);

    if (answer == null) {
        answer = NameImpl.create(localName, namespace, qualifiedName);
        answer.setDocumentFactory(factory);
        cache.put(localName, answer);
    }
    return answer;
  }

}
