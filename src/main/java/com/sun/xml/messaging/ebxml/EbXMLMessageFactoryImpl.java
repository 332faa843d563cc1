package com.sun.xml.messaging.ebxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Makes ebXML messages. Its new messages already hold an envelope with Header and Body. It is
 * Serializable because SerializableMessage keeps one.
 */
public class EbXMLMessageFactoryImpl extends MessageFactory implements Serializable {

    public EbXMLMessageFactoryImpl() {
    }

    public SOAPMessage createMessage() throws SOAPException {
        return new EbXMLMessageImpl();
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in)
        throws IOException, SOAPException {
        return new EbXMLMessageImpl(headers, in);
    }
}
