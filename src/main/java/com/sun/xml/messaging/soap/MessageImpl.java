package com.sun.xml.messaging.soap;

import com.sun.xml.messaging.util.ByteInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

/**
 * A SOAP message: one SOAPPartImpl, any number of AttachmentPartImpl and the message MIME headers.
 * Without attachments it is written as the bare envelope (text/xml); with attachments as a
 * multipart/related body whose first part is the envelope.
 */
public class MessageImpl extends SOAPMessage {

    MimeHeaders headers;
    SOAPPartImpl soapPart;
    /** The attachments (AttachmentPartImpl), in order. */
    Vector attachments = new Vector();
    boolean saveRequired;
    /** The body built by the last saveChanges with attachments; null without attachments. */
    MimeMultipart multipart;

    /**
     * A new message without an envelope (getSOAPPart().getEnvelope(true) makes one) and with the
     * header Content-Type: text/xml.
     */
    public MessageImpl() throws SOAPException {
        soapPart = new SOAPPartImpl();
        headers = new MimeHeaders();
        headers.setHeader("Content-Type", "text/xml");
        saveRequired = true;
    }

    /**
     * Reads a message; headers become its headers. A Content-Type (any case) of text/xml, or
     * none, means a bare envelope; multipart/related means a MIME body whose first part is the
     * envelope and whose other parts are attachments.
     */
    public MessageImpl(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        this.headers = headers;
        soapPart = new SOAPPartImpl();
        String[] ct = headers.getHeader("Content-Type");
        String contentType = (ct == null) ? "text/xml" : ct[0].trim();
        if (contentType.toLowerCase().startsWith("text/xml")) {
            soapPart.setContent(new StreamSource(in));
        } else if (contentType.toLowerCase().startsWith("multipart/related")) {
            try {
                MimeMultipart mm = new MimeMultipart(new ByteArrayDataSource(in, contentType));
                BodyPart part = mm.getBodyPart(0);
                soapPart.setContent(new StreamSource(part.getInputStream()));
                // the part's own headers replace the text/xml default of the new SOAP part
                soapPart.removeAllMimeHeaders();
                Enumeration e = part.getAllHeaders();
                while (e.hasMoreElements()) {
                    Header h = (Header) e.nextElement();
                    soapPart.addMimeHeader(h.getName(), h.getValue());
                }
                for (int i = 1; i < mm.getCount(); i++) {
                    part = mm.getBodyPart(i);
                    AttachmentPartImpl ap = new AttachmentPartImpl();
                    // a fresh handler over the part's source: JavaMail 1.4.7 cannot write a new
                    // MimeBodyPart that holds another part's own DataHandler
                    ap.setDataHandler(new DataHandler(part.getDataHandler().getDataSource()));
                    e = part.getAllHeaders();
                    while (e.hasMoreElements()) {
                        Header h = (Header) e.nextElement();
                        ap.addMimeHeader(h.getName(), h.getValue());
                    }
                    attachments.addElement(ap);
                }
            } catch (MessagingException ex) {
                throw new SOAPException("Unable to read multipart message", ex);
            }
        } else {
            throw new SOAPException("Unsupported content type " + contentType);
        }
        saveRequired = false;
    }

    public SOAPPart getSOAPPart() {
        return soapPart;
    }

    /** The live headers, not a copy. */
    public MimeHeaders getMimeHeaders() {
        return headers;
    }

    /** A new attachment; it joins the message only through addAttachmentPart. */
    public AttachmentPart createAttachmentPart() {
        return new AttachmentPartImpl();
    }

    public void addAttachmentPart(AttachmentPart attachmentPart) {
        attachments.addElement(attachmentPart);
        saveRequired = true;
    }

    public boolean saveRequired() {
        return saveRequired;
    }

    /**
     * Without attachments sets Content-Type text/xml. With attachments builds a new
     * multipart/related body of the SOAP part and the attachments, and sets Content-Type to its
     * type plus type="text/xml".
     */
    public void saveChanges() throws SOAPException {
        if (attachments.size() == 0) {
            multipart = null;
            headers.setHeader("Content-Type", "text/xml");
        } else {
            try {
                MimeMultipart mm = new MimeMultipart("related");
                mm.addBodyPart(soapPart.getMimePart());
                for (int i = 0; i < attachments.size(); i++) {
                    mm.addBodyPart(((AttachmentPartImpl) attachments.elementAt(i)).getMimePart());
                }
                // JavaMail folds a long content type over lines; a header value is one line
                String ct = MimeUtility.unfold(mm.getContentType());
                headers.setHeader("Content-Type", ct + "; type=\"text/xml\"");
                multipart = mm;
            } catch (MessagingException ex) {
                throw new SOAPException("Unable to save message", ex);
            }
        }
        saveRequired = false;
    }

    /**
     * Saves first when needed (a message read with attachments is saved once to get its body).
     * The SOAP part is serialized from the envelope as it is now.
     */
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        if (saveRequired || (attachments.size() > 0 && multipart == null)) {
            saveChanges();
        }
        if (multipart == null) {
            ByteInputStream in = soapPart.getContentAsStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } else {
            try {
                multipart.writeTo(out);
            } catch (MessagingException ex) {
                throw new SOAPException("Unable to write message", ex);
            }
        }
    }
}
