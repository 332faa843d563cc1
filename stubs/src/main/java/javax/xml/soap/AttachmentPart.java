// Stand-in for javax.xml.soap.AttachmentPart of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.util.Iterator;

import javax.activation.DataHandler;

/** One attachment of a message: its content and its MIME headers. */
public abstract class AttachmentPart {

    public AttachmentPart() {
    }

    public abstract int getSize();

    public abstract void clearContent();

    public abstract Object getContent() throws SOAPException;

    public abstract void setContent(Object object, String contentType);

    public abstract DataHandler getDataHandler() throws SOAPException;

    public abstract void setDataHandler(DataHandler dataHandler);

    public abstract void addMimeHeader(String name, String value);

    public abstract void setMimeHeader(String name, String value);

    public abstract String[] getMimeHeader(String name);

    public abstract void removeMimeHeader(String name);

    public abstract void removeAllMimeHeaders();

    public abstract Iterator getAllMimeHeaders();

    public abstract Iterator getMatchingMimeHeaders(String[] names);

    public abstract Iterator getNonMatchingMimeHeaders(String[] names);

    /** Sets the Content-Type MIME header. */
    public void setContentType(String contentType) {
        setMimeHeader("Content-Type", contentType);
    }
}
