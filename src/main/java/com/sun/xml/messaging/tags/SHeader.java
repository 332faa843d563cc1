package com.sun.xml.messaging.tags;

/**
 * Text collected for the SOAP Header of a message; it behaves as SBody.
 */
public class SHeader extends SBody {

    public SHeader() {
    }
}
