package com.sun.xml.messaging.soap.dom4j;

/**
 * The name of the SOAP Envelope element. It keeps ElementFactory as its document factory, which
 * builds an EnvelopeImpl for it.
 */
class EnvelopeName extends NameImpl {

    EnvelopeName() {
        super("Envelope", soapNamespace);
    }
}
