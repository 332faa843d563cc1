/*
 * dom4j document factory that makes every element it builds, whatever its name, a
 * HeaderElementImpl, shared through one static instance.
 */
package com.sun.xml.messaging.soap.dom4j;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class HeaderElementFactory extends ElementFactory
{
    
    static HeaderElementFactory singleton = new HeaderElementFactory();
    
        
    HeaderElementFactory()
    {
        super();
    }
  
    public Element createElement(QName qname)
    {
        return new HeaderElementImpl((NameImpl)qname);
    }

    
    public static DocumentFactory getInstance()
    {
        return singleton;
    }
   
}
