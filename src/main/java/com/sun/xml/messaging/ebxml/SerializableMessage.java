/*
 * Captures an ebXML message as bytes plus a table of MIME headers so it can be serialized and
 * later rebuilt. getMimeHeaders and getInputStream match the arguments of EbXMLMessageImpl's
 * reading constructor. The constructor saves and writes the message once, so later changes to the
 * message are not reflected.
 */
package com.sun.xml.messaging.ebxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

public class SerializableMessage implements Serializable {
    /**
     * Keyed by header name, so when a name repeats only its last value is kept.
     */
    private Hashtable mimeHeaders;
    private byte[] data;
    /**
     * Transient, so it is not serialized; after deserialization only the bytes, headers and
     * factory remain.
     */
    private transient EbXMLMessageImpl msg;
    private EbXMLMessageFactoryImpl factory;
    
    
    public SerializableMessage(EbXMLMessageImpl msg) {
        this.msg = msg;
        mimeHeaders = new Hashtable();
        setSerializableData();
    }


    public InputStream getInputStream() { 
        return new ByteArrayInputStream(data);
    }

    public MessageFactory getMessageFactory() {
        return factory;
    }
    
    public MimeHeaders getMimeHeaders() {
        MimeHeaders hdrs = new MimeHeaders();
        // Headers come out in Hashtable enumeration order, not their original order.
        Enumeration keys = mimeHeaders.keys();
        String name = null;
        String value = null;
        while (keys.hasMoreElements()) {
               name = (String) keys.nextElement();
               value = (String) mimeHeaders.get(name);
               hdrs.addHeader(name, value);
        }
        return hdrs;
    }

    private void setSerializableData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            msg.saveChanges();
            msg.writeTo(baos);
            // If saving or writing fails, the error is printed and data stays null.
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MimeHeaders hdrs = msg.getMimeHeaders();
        Iterator it = hdrs.getAllHeaders();
        MimeHeader hdr = null;
        String name = null;
        String value = null;
        while (it.hasNext()) {
               hdr = (MimeHeader) it.next();
               name = hdr.getName();
               value = hdr.getValue();
               mimeHeaders.put(name, value);
        }
        factory = (EbXMLMessageFactoryImpl) msg.getMessageFactory();
    }

}
