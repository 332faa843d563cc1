/*
 * SOAP Envelope element that keeps direct references to its Header and Body children, creates them
 * on first request and serializes itself. getHeader and getBody reuse an existing child with the
 * SOAP name before adding a new one, so a parsed envelope keeps its own elements. Serialization
 * and getContent wrap the envelope in a dom4j Document on first use, making it that document's
 * root.
 */
package com.sun.xml.messaging.soap.dom4j;

import com.sun.xml.messaging.soap.Envelope;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class EnvelopeImpl extends ElementImpl implements Envelope
{
    /**
     * Cached children, null until getHeader, getBody or the initializing constructor fills them.
     */
    HeaderImpl header;
    BodyImpl body;
    
    public EnvelopeImpl() throws SOAPException 
    {
        super(NameImpl.createEnvelopeName());
    }

    EnvelopeImpl(boolean createBodyAndHeader) throws SOAPException 
    {
        // this() sets the SOAP Envelope name first; the header is then created before the body.
        this();
        if ( createBodyAndHeader) {
            initializeHeader();
            initializeBody();
        }
    }

    public Name createName(java.lang.String localName)
        throws SOAPException
    {
        return NameImpl.create(localName);
    }


    public Name createName(java.lang.String localName, java.lang.String prefix)
        throws SOAPException
    {
        // The prefix is looked up among the namespaces in scope for the envelope.
        return NameImpl.create(localName, getNamespaceForPrefix(prefix));
    }

  
  
    public Name createName(java.lang.String localName, java.lang.String prefix, java.lang.String uri)
        throws SOAPException
    {
        return NameImpl.create(localName, Namespace.get(prefix, uri));
    }

    public SOAPBody getBody() 
        throws SOAPException 
    {
        if ( body == null) {
            initializeBody();
        }
        return body;
    }
    
    public javax.xml.transform.Source getContent()
    {
        if (getDocument() == null) {
            initDocument();
        }
        return new org.dom4j.io.DocumentSource(getDocument());
    }
            

    public SOAPHeader getHeader() 
        throws SOAPException 
    {
        if ( header == null) {
            initializeHeader();
        }
        return header;
    }            

    /* package */ void initDocument() 
    {
            // The document comes from this element's dom4j document factory and takes the envelope
            // as its root.
            setDocument(getDocumentFactory().createDocument(this));
    }
           
 
    protected void initializeBody() 
        throws SOAPException 
    {
        NameImpl bodyName =  NameImpl.createBodyName();
        // The cast relies on ElementFactory building a BodyImpl for the SOAP Body name, both when
        // parsing and in addChildElement.
        BodyImpl bdy =  (BodyImpl)element(bodyName);
        if (bdy == null) {
            body = (BodyImpl)addChildElement(bodyName);
        } else {
            body = bdy;
        }
    }
        
    
    protected void initializeHeader() 
        throws SOAPException
    {
        NameImpl headerName = NameImpl.createHeaderName();
        HeaderImpl hdr =  (HeaderImpl)element(headerName);
        if (hdr == null) {
            // The Header is moved before existing children: SOAP wants it first, before a Body.
            header = (HeaderImpl) addChildElement(headerName);
            content().remove(header);
            content().add(0, header);
        } else {
            header = hdr;
        }
    }

    public void output(OutputStream out)    
      throws IOException 
    {
        if (getDocument() == null) {
            initDocument();
        }
        // Compact form: no indentation, no newlines, no XML declaration, text trimmed and empty
        // elements written as self-closing tags.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setExpandEmptyElements(false);
        format.setIndent(false);
        format.setNewlines(false);
        format.setSuppressDeclaration(true);
        format.setTrimText(true);
        
        XMLWriter writer = new XMLWriter( out,format );
        writer.write( getDocument() );
    }

    public void prettyPrint(OutputStream out)   
        throws IOException
    {
        if (getDocument() == null) {
            initDocument();
        }
        // Readable form: two-space indent, newlines, trimmed and padded text; the XML declaration
        // is kept.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setIndentSize(2);
        format.setNewlines(true);
        format.setTrimText(true);
        format.setPadText(true);
        format.setExpandEmptyElements(false);
        
        XMLWriter writer = new XMLWriter( out,format );
        writer.write( getDocument() );
    }

    public void prettyPrint(Writer out)
        throws IOException
    {
        if (getDocument() == null) {
            initDocument();
        }
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setIndentSize(2);
        format.setNewlines(true);
        format.setTrimText(true);
        format.setPadText(true);
        format.setExpandEmptyElements(false);
        
        // Same settings as the OutputStream overload, but writing characters instead of bytes.
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(getDocument());
    }
}
