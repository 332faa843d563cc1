/*
 * Builds the provider's configuration from an XML document. Each Profile element becomes a
 * ProfileDescriptor, and the ErrorHandling and Persistence elements become descriptors, with
 * default descriptors when they are absent. Profiles are stored twice: in a Hashtable keyed by
 * profile id for lookup and in a Vector in document order for iteration. Both constructors run the
 * same parsing; the second first locates the document through the servlet's mappingURL init
 * parameter. Any throwable stops parsing and is only printed, so callers can get partly filled
 * collections or null descriptors.
 */
package com.sun.xml.messaging.config.provider;

import com.sun.xml.messaging.util.XmlUtil;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jdom.Document;
import org.jdom.Element;

public class Config
{
    /**
     * Two profiles with the same id leave only the later one in this map, while both stay in
     * profileDescs.
     */
    private Hashtable profileMappings = new Hashtable();
    private Document doc ;
    private Vector profileDescs = new Vector();
    private ErrorDescriptor ed ;
    private PersistenceDescriptor pd ;
    
    public Config(InputStream is)
    {
	try{
	    this.doc = XmlUtil.parseConfig(is);
	    Element root = doc.getRootElement() ;
	    List profiles = root.getChildren("Profile");
	    Iterator i = profiles.iterator();
	    while(i.hasNext()) {
		Element e = (Element)i.next();
		ProfileDescriptor pdesc = new ProfileDescriptor(e);
		String profileId = e.getAttributeValue("profileId");
		// A profile without a profileId attribute is stored under default, the key that
		// getProfileDescriptor() looks up.
		if (profileId == null) {
		    profileId = "default";
		}
		profileMappings.put(profileId, pdesc);
		profileDescs.addElement(pdesc);
	    }
	    Element error = root.getChild("ErrorHandling");
	    if (error == null) {
		// The no-argument descriptor carries the built-in values of 100 retries and an interval of
		// 2000.
		ed = new ErrorDescriptor();
	    } else {
		ed = new ErrorDescriptor(error);
	    }
	    Element persistence = root.getChild("Persistence");
	    if (persistence == null) {
		pd = new PersistenceDescriptor();
	    } else {
		pd = new PersistenceDescriptor(persistence);
		
	    }
	}catch(Throwable t) {t.printStackTrace();}
    } 
    
    public Config(ServletConfig servletConfig){
	try{
	    String mappingURL = servletConfig.getInitParameter("mappingURL");
	    if(mappingURL == null)
		mappingURL = "/WEB-INF/provider.xml";
	    ServletContext ctxt = servletConfig.getServletContext();
	    InputStream is = ctxt.getResourceAsStream(mappingURL);
	    this.doc = XmlUtil.parseConfig(is);
	    Element root = doc.getRootElement() ;
	    List profiles = root.getChildren("Profile");
	    Iterator i = profiles.iterator();
	    while(i.hasNext()) {
		Element e = (Element)i.next();
		ProfileDescriptor pdesc = new ProfileDescriptor(e);
		String profileId = e.getAttributeValue("profileId");
		if (profileId == null) {
		    profileId = "default";
		}
		profileMappings.put(profileId, pdesc);
		profileDescs.addElement(pdesc);
	    }
	    Element error = root.getChild("ErrorHandling");
	    if (error == null) {
		ed = new ErrorDescriptor();
	    } else {
		ed = new ErrorDescriptor(error);
	    }
	    Element persistence = root.getChild("Persistence");
	    if (persistence == null) {
		pd = new PersistenceDescriptor();
	    } else {
		pd = new PersistenceDescriptor(persistence);
		
	    }
	}catch(Throwable t) {t.printStackTrace();}
    }
    
    public ErrorDescriptor getErrorDescriptor() {
	return ed;
    }
    
    public PersistenceDescriptor getPersistenceDescriptor() {
	return pd;
    }
	
    public ProfileDescriptor getProfileDescriptor() {
	return (ProfileDescriptor)profileMappings.get("default");
    }
	
    public ProfileDescriptor getProfileDescriptor(String profileId) {
	return (ProfileDescriptor)profileMappings.get(profileId);
    }
    
    /**
     * Returns the internal Vector itself, so changes made by the caller are seen by this Config.
     */
    public Vector getProfiles() {
	return profileDescs;
    }
    
}
