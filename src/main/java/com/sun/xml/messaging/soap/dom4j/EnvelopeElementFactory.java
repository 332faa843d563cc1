/*
 * ElementFactory variant used for parsing envelopes: it records whether a SOAP Body or Header
 * element has been built, then lets ElementFactory create it.
 */
package com.sun.xml.messaging.soap.dom4j;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class EnvelopeElementFactory extends ElementFactory
{
    
    static EnvelopeElementFactory singleton = new EnvelopeElementFactory();
    
    /**
     * The flags live on the shared singleton, so they cover every document built through it;
     * nothing in this class clears them.
     */
    boolean headerCreated=false;
    boolean bodyCreated =false;
    
    EnvelopeElementFactory()
    {
        super();
    }
    
    public Element createElement(QName qname) 
    {
        if (qname.getName().equalsIgnoreCase("Body") &&  
          qname.getNamespace().equals(NameImpl.soapNamespace) )
        {
            bodyCreated = true;
        } 
        else if (qname.getName().equalsIgnoreCase("Header") &&  
          qname.getNamespace().equals(NameImpl.soapNamespace) )
        {
            headerCreated = true;
        }
                
        return super.createElement(qname);
    }
    
    public static DocumentFactory getInstance() {
        return singleton;
      
    }
}
