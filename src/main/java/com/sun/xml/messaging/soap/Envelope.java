package com.sun.xml.messaging.soap;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.transform.Source;

/**
 * The envelope as SOAPPartImpl needs it: besides the SOAPEnvelope view it can give its document as
 * a Source and serialize itself.
 */
public interface Envelope extends SOAPEnvelope {

    /** The document this envelope is the root of, as a Source. */
    Source getContent();

    /** Writes the envelope as XML to out. */
    void output(OutputStream out) throws IOException;
}
