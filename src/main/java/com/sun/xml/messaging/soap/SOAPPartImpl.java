package com.sun.xml.messaging.soap;

import com.sun.xml.messaging.util.ByteInputStream;
import com.sun.xml.messaging.util.ByteOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;

/**
  * This class extends the SOAPPart abstract class
  * and represents the primary part of a 
  * SOAPMessage object
  */
public class SOAPPartImpl extends SOAPPart {

	/**
	 * Shared by all instances and set by the first constructor. If EnvelopeFactory.getInstance
	 * returned null, a later constructor tries again.
	 */
	static EnvelopeFactory envFactory = null;
	MimeHeaders headers = new MimeHeaders();
	
	/**
	  * This is the SOAP envelope which actually holds the
	  * SOAPHeader and SOAPBody
	  */
	Envelope envelope; 
		
	/**
	  * Creates a SOAPPart with a content-type of text/xml
	  */
	public SOAPPartImpl() {
	    // Every new part starts as text/xml until its headers are changed.
	    headers.setHeader("Content-Type", "text/xml");
		if (envFactory == null) {
			envFactory = EnvelopeFactory.getInstance();
		}
	}
	
	/**
	  * Adds the named header entry to this SOAPPart.
	  *
	  */
	public void addMimeHeader (String name, String value) {
		headers.addHeader(name, value);
	}
	
	/**
	  * Retrives all the values of MimeHeaders in this SOAPPart as an 
	  * iterator headerName and header Value are of type String
	  */
	public Iterator getAllMimeHeaders() {
		return headers.getAllHeaders();
	}
	
	/**
	  * Returns the content of the envelope as a Source
	  */
	public Source getContent() {
		// Needs an envelope, created by getEnvelope(true) or setContent.
		return envelope.getContent();
	}
	
	/**
	  * This method is used by the DataSource method to return an 
	  * external representation of this SOAPPart
	  *
	  **/
	public ByteInputStream getContentAsStream() throws IOException {
        ByteOutputStream b = new ByteOutputStream();
		
		envelope.output(b);
        // The count bounds the stream to the bytes actually written.
        return new ByteInputStream(b.getBytes(), b.getCount()); 
	}
	
	/**
	 * A read-only source. Each getInputStream serializes the current envelope again, so changes
	 * made after this call still show up.
	 */
	DataHandler getDataHandler () {
		DataSource ds = new DataSource() {
			
			public String getContentType() {
				return "text/xml";
			}
			
			public InputStream getInputStream() throws IOException {
				return getContentAsStream();
			}
			
			public String getName() {
				return getContentId();
			}
			
			public OutputStream getOutputStream() throws IOException {
				throw new IOException ("Illegal Operation");
			}
		};
		return new DataHandler(ds);
	}
		 
	/**
	  * Returns the SOAPEnvelope part, if any
	  * Returns null if there isnt any 
	  */
	public SOAPEnvelope getEnvelope() {
		return envelope;
	}
	
	/**
	  * Throws if an envelope already exists. Otherwise a 'create'
	  * argument value of 'false' will result in a null value, while
	  * a value of 'true' will result in the creation of a new Envelope
	  */
	public SOAPEnvelope getEnvelope(boolean create) 
		throws SOAPException {
		// Even with create false this throws once an envelope exists. The no-argument getEnvelope
		// is the accessor for an existing one.
		if (envelope != null)
			throw new SOAPException("There already exists an envelope");
		if (create) {
			envelope = envFactory.createEnvelope();
		}
		return envelope;	
	}

	/**
	  * Get MIME header values that match the given names
	  */
	public Iterator getMatchingMimeHeaders (String [] names) {
		return headers.getMatchingHeaders(names);
	}

	/**
	  * get the MIME header values as a String array, given the header 
	  * name
	  */
	public String[] getMimeHeader (String name) {
		return headers.getHeader (name);
	}
	
	/**
	 * This returns the live header object, not a copy, so changes made through it affect this
	 * part.
	 */
	MimeHeaders getMimeHeaders() {
		return headers;
	}
	
	/** 
	  * This is the primary part of a SOAPMessage, represented as a 
	  * MimePart
	  */
	MimeBodyPart getMimePart() throws SOAPException {
		try {
			MimeBodyPart headerEnvelope = new MimeBodyPart();
			headerEnvelope.setDataHandler(getDataHandler());
			AttachmentPartImpl.copyMimeHeaders (headers, headerEnvelope);
			return headerEnvelope;
		} catch (SOAPException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SOAPException ("Unable to externalize header", ex);
		}
	}	

	/**
	  * Retrives values of MimeHeaders that dont match the given List of 
	  * MIME Headers
	  *
	  */
	public Iterator getNonMatchingMimeHeaders (String [] names) {
		return headers.getNonMatchingHeaders(names);
	}
	
	/**
	  * Removes all the MimeHeaders from this SOAPPart
	  * 
	  */ 
	public void removeAllMimeHeaders() {
		headers.removeAllHeaders();
	}
	
	/**
	  * Removes all the MimeHeaders with the given name
	  */
	public void removeMimeHeader (String header) {
		headers.removeHeader (header);
	}
	

	/**
	  * Replaces the envelope with one created from the given source
	  *
	  * @param  source the source of data for the envelope
	  *
	  */
	public void setContent (Source source) throws SOAPException {
		// Unlike getEnvelope(true), this replaces any existing envelope without complaint.
		envelope = envFactory.createEnvelope (source);
	}
	
	/**
	  * If there are any MimeHeaders that match the given header name,
	  * they are replaced by the MimeHeader represented by the name and value 
	  */
	public void setMimeHeader (String name, String value) {
		headers.setHeader (name, value);
	}
}
