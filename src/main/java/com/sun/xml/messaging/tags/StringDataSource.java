package com.sun.xml.messaging.tags;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

class StringDataSource implements DataSource {
    String body;
    String ct;
    String name="";
    public StringDataSource( String body, String ct, String name ) {
	this.body=body;
	this.ct=ct;
	this.name=name;
    }

    public String getContentType() {
	return ct;
    }

    /**
     * Each call returns a fresh stream over the UTF-8 bytes of body, so the content can be read
     * more than once.
     */
    public InputStream getInputStream() throws IOException {
	return new ByteArrayInputStream( body.getBytes("UTF-8") );
    }

    public String getName() {
	return name;
    }

    public OutputStream getOutputStream()
	throws IOException {
	return null;
    }
}
