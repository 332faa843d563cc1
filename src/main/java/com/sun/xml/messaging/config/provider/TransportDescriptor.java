/*
 * Reads one Transport element: its protocol, its endpoint mappings, and its error and persistence
 * settings. Each Endpoint's Map child gives a URI and a URL. These are stored both as a
 * URI-to-URLEndpoint Hashtable for getURLEndpoint and as an ordered Vector of Endpoint objects.
 */
package com.sun.xml.messaging.config.provider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.messaging.Endpoint;
import javax.xml.messaging.URLEndpoint;

import org.jdom.Element;

public class TransportDescriptor
{
    private String protocol ;
    private Vector endpoints = new Vector();
    private Hashtable endPtMappings = new Hashtable();
    private PersistenceDescriptor pd ;
    private ErrorDescriptor ed ;
    
    public TransportDescriptor(Element transport)
    {
	try{		
	    this.protocol = transport.getChildTextTrim("Protocol");
	    List endptList = transport.getChildren("Endpoint");
	    Iterator i = endptList.iterator();
	    while(i.hasNext()) {
		Element e = (Element)i.next();
		// An Endpoint without a Map child throws and ends parsing, which skips later endpoints and
		// leaves the error and persistence descriptors null.
		String uri = e.getChild("Map").getChildTextTrim("URI");
		String urlString = e.getChild("Map").getChildTextTrim("URL");
		URLEndpoint urlEndpoint = new URLEndpoint(urlString);
		endPtMappings.put(uri, urlEndpoint);
		endpoints.addElement(new Endpoint(uri));
	    }
	    Element error = transport.getChild("ErrorHandling");
	    if (error == null) {
		// Error settings fall back from the transport's own element to the document root's
		// ErrorHandling, and then to the 100/2000 defaults.
		Element rootError = transport.getDocument().getRootElement().getChild("ErrorHandling");
		if (rootError == null) {
		    ed = new ErrorDescriptor();
		} else {
		    ed = new ErrorDescriptor (rootError);
		}
	    } else {
		ed = new ErrorDescriptor(error);
	    }
	    Element persistence = transport.getChild("Persistence");		
	    // Persistence has no such fallback; the element, possibly null, goes straight to the
	    // descriptor.
	    pd = new PersistenceDescriptor (persistence);
	}catch(Throwable t) {t.printStackTrace();}
    }
    
    public Hashtable  getEndpointMappings() {
	return endPtMappings;
    }
    
    public Vector getEndpoints() {
	return endpoints;
    }
    
    public ErrorDescriptor getErrorDescriptor() {
	return ed;
    }
    
    public PersistenceDescriptor getPersistenceDescriptor() {
	return pd;
    }
	
    public String getProtocol() {
	return protocol;
    }
    
    public URLEndpoint getURLEndpoint(String endpointURI) {
	return (URLEndpoint)endPtMappings.get(endpointURI);
    }

}
