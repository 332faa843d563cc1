/*
 * Holds an endpoint name and URL string; getURL parses the string on each call and returns null,
 * after printing the error, when the string is malformed or unset.
 */
package com.sun.xml.messaging.tags;

import java.net.URL;

public class JaxmEndpoint {
    String name;
    String url;

    public JaxmEndpoint() {
    }

    public String getName() {
	return name;
    }

    public URL getURL() {
	try {
	    return new URL(url);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }
    
    public void setName( String s ) {
	this.name=s;
    }

    public void setUrl( String s ) {
	this.url=s;
    }
}
