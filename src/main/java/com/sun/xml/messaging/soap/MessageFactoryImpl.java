package com.sun.xml.messaging.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The default MessageFactory (MessageFactory.newInstance()). Its new messages have no envelope
 * yet: callers make one with getSOAPPart().getEnvelope(true).
 */
public class MessageFactoryImpl extends MessageFactory {

    public MessageFactoryImpl() {
    }

    public SOAPMessage createMessage() throws SOAPException {
        return new MessageImpl();
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in)
        throws IOException, SOAPException {
        return new MessageImpl(headers, in);
    }
}
