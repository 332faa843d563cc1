/*
 * dom4j document factory for SOAP trees: it maps element names to SOAP element classes and rejects
 * node kinds SOAP forbids. The constructor swaps in a NameCache, so every QName this factory hands
 * out is a NameImpl tied to it, which is what lets createElement cast its argument to NameImpl.
 * Envelope, Body and Header in the SOAP namespace get their own classes, and any other name
 * becomes a plain ElementImpl.
 */
package com.sun.xml.messaging.soap.dom4j;

import java.util.Map;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Category;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

public class ElementFactory extends DocumentFactory 
{
    
    static ElementFactory singleton = new ElementFactory();
    static Category logger = Category.getInstance(ElementFactory.class);
    
    
        
    ElementFactory()
    {
        super();
        // This must run after super() so the cache replaces dom4j's default one before any name is
        // created.
        super.cache = new NameCache(this);
    }
  
    public Element createElement(QName qname) 
    {
        try {
            // Local names match ignoring case, so 'body' in the SOAP namespace also yields a
            // BodyImpl; only the namespace URI is compared, not the prefix.
            if ((qname.getName().equalsIgnoreCase("Envelope")) &&  
              NameImpl.soapNamespace.getURI().equals(qname.getNamespace().getURI())) 
            {
                return new EnvelopeImpl();
            } 
            else if ((qname.getName().equalsIgnoreCase("Body")) &&  
              NameImpl.soapNamespace.getURI().equals(qname.getNamespace().getURI()))
            {
                return new BodyImpl();
            }
            else if ((qname.getName().equalsIgnoreCase("Header")) &&  
              NameImpl.soapNamespace.getURI().equals(qname.getNamespace().getURI()))
            {
                return new HeaderImpl();
            }
        } catch (SOAPException ex) {
            ex.printStackTrace();
            // Turns the checked exception into an unchecked TreeException.
            invalidCreate("Unexpected error in creating "+ qname);
        }
        return new ElementImpl((NameImpl)qname);
    }
    
    public Entity createEntity(String name, String text)
    {
        invalidCreate("Entities are illegal in a SOAP document");
        // Reached only if a subclass overrides invalidCreate so that it returns.
        return null;
    }
    
    public ProcessingInstruction createProcessingInstruction(String target, String data)
    {
       invalidCreate("PIs are illegal in a SOAP document");
        return null;
    }
    
      public ProcessingInstruction createProcessingInstruction(String target, Map data)
      {
          invalidCreate("PIs are illegal in a SOAP document");
          return null;
      }
      
    public QName createQName(String localName)
    {
        return cache.get(localName);
    }
    
    public QName createQName(String qualifiedName, String uri)
    {
        return cache.get(qualifiedName, uri);
    }
    
    public QName createQName(String localName, Namespace namespace)
    {
      return cache.get(localName, namespace);
    }
    
    public Text createText(String text)
    {
      return new TextImpl(text);
    }
    
    public static DocumentFactory getInstance() {
        return singleton;
      
    }    

    
	protected void invalidCreate(String msg)
	{
	    throw new TreeException(msg);
	}
}
