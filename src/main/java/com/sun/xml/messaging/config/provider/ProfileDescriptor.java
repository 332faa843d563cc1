/*
 * Reads one Profile element into its id and a Vector of TransportDescriptors, one for each
 * Transport child, in document order.
 */
package com.sun.xml.messaging.config.provider;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class ProfileDescriptor
{
    private String profileId ;
    private Vector tpDescriptors = new Vector();
    
    public ProfileDescriptor(Element profile) {
	this.profileId = profile.getAttributeValue("profileId");
	if (profileId == null) {
	    // Uses the same fallback as the provider Config uses for its map key, so this id matches
	    // the key the descriptor is stored under.
	    profileId = "default";
	}
	try{
	    List tds = profile.getChildren("Transport");
	    Iterator i = tds.iterator();
	    while(i.hasNext())
		{
		    Element e = (Element)i.next();
		    tpDescriptors.add(new TransportDescriptor(e));
		}
	}catch (Throwable t) {t.printStackTrace();}
    }
    
    public String getProfileId() {
	return profileId;
    }
    
    public Vector getTransportDescriptors() {
	return tpDescriptors;
    }
}
