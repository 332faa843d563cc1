package com.sun.xml.messaging.soap.dom4j;

/**
 * The name of the SOAP Header element. dom4j builds an element's children through the document
 * factory of the element's QName, so with HeaderElementFactory every child of the Header becomes a
 * HeaderElementImpl.
 */
class HeaderName extends NameImpl {

    HeaderName() {
        super("Header", soapNamespace);
        setDocumentFactory(HeaderElementFactory.getInstance());
    }
}
