/*
 * Builds SOAP envelopes, either empty or from a javax.xml.transform Source. Each parsing path runs
 * element creation through EnvelopeElementFactory, so a SOAP Envelope root comes back as
 * EnvelopeImpl with BodyImpl and HeaderImpl children, and the root is then cast to Envelope. Any
 * failure, including a root that is not an Envelope, is rethrown as a SOAPException carrying only
 * the original message.
 */
package com.sun.xml.messaging.soap.dom4j;

import com.sun.xml.messaging.soap.Envelope;
import com.sun.xml.messaging.soap.EnvelopeFactory;

import java.io.StringReader;

import javax.xml.soap.SOAPException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EnvelopeFactoryImpl extends EnvelopeFactory
{
    public EnvelopeFactoryImpl() 
    {
    }

    public Envelope createEnvelope() throws SOAPException {
        // The true flag makes the envelope create its Header and then its Body at once.
        return new EnvelopeImpl(true);
    }

    public Envelope createEnvelope(Source src) throws SOAPException {
        try {
            if ( src instanceof org.dom4j.io.DocumentSource) {
                // reuse an envelope that is already the root of the source document
                org.dom4j.io.DocumentSource ds = (org.dom4j.io.DocumentSource)src;
                org.dom4j.Element e = ds.getDocument().getRootElement();
                // A document whose root is not an Envelope is not returned here; it falls through
                // to the transformer path below.
                if (e instanceof Envelope) {
                    return (Envelope)e;
                }
            }
            if ( src instanceof javax.xml.transform.stream.StreamSource) {
                javax.xml.transform.stream.StreamSource streamSource =
                    (javax.xml.transform.stream.StreamSource) src;
                // Parsing with EnvelopeElementFactory lets ElementFactory choose a SOAP class for
                // each element name.
                org.dom4j.io.SAXReader  reader =  new org.dom4j.io.SAXReader(EnvelopeElementFactory.getInstance());
                // never fetch external entities or DTDs
                reader.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                org.dom4j.Document document =  null;
                // The byte stream takes precedence over the reader, the reader over the system id.
                if (streamSource.getInputStream() != null) 
                {
                        document = reader.read( streamSource.getInputStream());
                } else if (streamSource.getReader() != null) {
                        document = reader.read( streamSource.getReader());
                } else  {
                        // With neither a stream nor a reader set, dom4j reads the document from
                        // the system id.
                        document = reader.read( streamSource.getSystemId());
                }
                // A ClassCastException here, for a root that is not an Envelope, is caught below
                // and reported as a SOAPException.
                return (Envelope)document.getRootElement();
            } 
           
            // any other source is transformed into a document built by the envelope factory
            Transformer transformer = newTransformer();              
            // SAXContentHandler builds the result document through EnvelopeElementFactory, so
            // transformed input gets the same SOAP classes as parsed input.
            org.dom4j.io.DocumentResult result = new org.dom4j.io.DocumentResult(new org.dom4j.io.SAXContentHandler(EnvelopeElementFactory.getInstance()));
            transformer.transform(src , result);
            org.dom4j.Document  doc = result.getDocument();
            return (Envelope) doc.getRootElement();
            
            } catch (Exception ex) {
                throw new SOAPException("Unable to create envelope from given source: "+ex.getMessage());
            }               
    }

    private byte[] readFully(java.io.InputStream istream)
        throws java.io.IOException
    {
        byte[] buf = new byte[1024];
        int num = 0;
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();

        while((num = istream.read(buf)) != -1) {
            bout.write(buf, 0, num);
        }
        return bout.toByteArray();
    }

}
