/*
 * Holds one SOAP attachment as a JavaBeans Activation DataHandler plus its own list of MIME
 * headers. Content is set either directly as a DataHandler or as an object and content type
 * wrapped into one. getMimePart turns the pair into a JavaMail MimeBodyPart by attaching the
 * handler and copying every header. copyMimeHeaders is shared with SOAPPartImpl, and hasAllHeaders
 * tests whether this part carries a given set of header values.
 */
package com.sun.xml.messaging.soap;

import java.io.IOException;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

/**
  * The AttachmentPart class is a container for an Attachment segment
  * A SOAPMessage object has zero or more attachment parts.
  */
public class AttachmentPartImpl extends AttachmentPart {
	
	
	/**
	 * Package-private; getMimePart copies every entry onto the outgoing body part.
	 */
	MimeHeaders headers = new MimeHeaders();
	private DataHandler dataHandler;

	public void addMimeHeader (String name, String value) {
		headers.addHeader(name, value);
	}
	
	public void clearContent() {
		dataHandler = null;
	}
	
	static void copyMimeHeaders(MimeHeaders headers, MimeBodyPart mbp) 
		throws SOAPException {
		// Stops at the first header that fails and wraps that failure; headers copied before it
		// stay on the body part.
		Iterator i = headers.getAllHeaders();
		while (i.hasNext()) {
			try {
				MimeHeader mh = (MimeHeader) i.next();
				mbp.addHeader (mh.getName(), mh.getValue());
			} catch (Exception ex) {
				throw new SOAPException ("Unable to copy MIME header", ex);
			}
		}
	}

	
	public Iterator getAllMimeHeaders() {
		return headers.getAllHeaders();
	}
	
	/**
	 * Delegates to the DataHandler, so there is content only after setContent or setDataHandler.
	 */
	public Object getContent() throws SOAPException {
		try {
			return getDataHandler().getContent();
		} catch (IOException ex) {
			throw new SOAPException (ex);
		}
	}
	
	public DataHandler getDataHandler() throws SOAPException {
		return dataHandler;
	}
	
	public Iterator getMatchingMimeHeaders (String[] names) {
		return headers.getMatchingHeaders (names);
	}
	
	public String[] getMimeHeader (String name) {
		return headers.getHeader (name);
	}
	
	MimeBodyPart getMimePart() throws SOAPException {
		try {
			MimeBodyPart mbp= new MimeBodyPart();
			mbp.setDataHandler(dataHandler);
			copyMimeHeaders (headers, mbp);
			return mbp;
		} catch (Exception ex) {
			throw new SOAPException ("Unable to externalize attachment", ex);
		}
	}	
	
	public Iterator getNonMatchingMimeHeaders (String[] names) {
		return headers.getNonMatchingHeaders (names);
	}
	
	/**
	 * Always -1, so no size is ever reported.
	 */
	public int getSize() {
		return -1;
	}
	
	/**
	 * True only if every header in hdrs has a same-named header here with a value equal ignoring
	 * case; for example, a stored Content-Id of <A> matches <a>. An empty hdrs returns true.
	 */
	boolean hasAllHeaders(MimeHeaders hdrs) {
		Iterator i = hdrs.getAllHeaders();
		while (i.hasNext()) {
			MimeHeader hdr = (MimeHeader) i.next();
			String [] values = headers.getHeader(hdr.getName());
			// A name absent here fails the whole check at once.
			if (values == null)
				return false;
			boolean found = false;
			for (int j = 0; j < values.length; j++) {
				if (hdr.getValue().equalsIgnoreCase(values[j])) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}
	
	public void removeAllMimeHeaders() {
		headers.removeAllHeaders();
	}
	
	public void removeMimeHeader (String header) {
		headers.removeHeader(header);
	}
	
	public void setContent (Object object, String contentType) 
			throws IllegalArgumentException {
		// The object and content type are wrapped as given; they are not checked against each
		// other. The type given becomes the part's Content-Type.
		setDataHandler(new DataHandler (object,contentType));		
		setContentType(contentType);
	}
	
	public void setDataHandler (DataHandler dataHandler) 
			throws IllegalArgumentException {
		this.dataHandler = dataHandler;

	}
	
	public void setMimeHeader (String name, String value) {
		headers.setHeader(name,value);
	}
}
