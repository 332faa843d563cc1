// Stand-in for javax.xml.soap.SOAPPart of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.util.Iterator;

import javax.xml.transform.Source;

/** The SOAP part of a message: the envelope and the MIME headers of that part. */
public abstract class SOAPPart {

    public SOAPPart() {
    }

    public abstract SOAPEnvelope getEnvelope() throws SOAPException;

    public abstract SOAPEnvelope getEnvelope(boolean create) throws SOAPException;

    /** The first value of the Content-Id header, or null. */
    public String getContentId() {
        String[] values = getMimeHeader("Content-Id");
        if (values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }

    public abstract void addMimeHeader(String name, String value);

    public abstract void setMimeHeader(String name, String value);

    public abstract String[] getMimeHeader(String name);

    public abstract void removeMimeHeader(String name);

    public abstract void removeAllMimeHeaders();

    public abstract Iterator getAllMimeHeaders();

    public abstract Iterator getMatchingMimeHeaders(String[] names);

    public abstract Iterator getNonMatchingMimeHeaders(String[] names);

    public abstract void setContent(Source source) throws SOAPException;

    public abstract Source getContent() throws SOAPException;
}
