package com.sun.xml.messaging.soap.dom4j;

/**
 * The name of the SOAP Body element. dom4j builds an element's children through the document
 * factory of the element's QName, so with BodyElementFactory every child of the Body becomes a
 * BodyElementImpl.
 */
class BodyName extends NameImpl {

    BodyName() {
        super("Body", soapNamespace);
        setDocumentFactory(BodyElementFactory.getInstance());
    }
}
