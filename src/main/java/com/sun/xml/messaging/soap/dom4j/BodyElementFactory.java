/*
 * dom4j document factory that turns every element it builds, whatever its name, into a
 * BodyElementImpl, shared through one static instance.
 */
package com.sun.xml.messaging.soap.dom4j;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class BodyElementFactory extends ElementFactory
{
    
    static BodyElementFactory singleton = new BodyElementFactory();
           
	BodyElementFactory()
	{
	    super();
	}
    
	public Element createElement(QName qname)
	{
	    return new BodyElementImpl((NameImpl)qname);
	}
    
    public static DocumentFactory getInstance()
    {
        return singleton;
    }  
}
