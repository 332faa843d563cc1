// Stand-in for javax.xml.soap.SOAPMessage of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.io.IOException;
import java.io.OutputStream;

/** A SOAP message: the SOAP part, any attachments and the message MIME headers. */
public abstract class SOAPMessage {

    public SOAPMessage() {
    }

    public abstract SOAPPart getSOAPPart();

    public abstract AttachmentPart createAttachmentPart();

    public abstract void addAttachmentPart(AttachmentPart attachmentPart);

    public abstract MimeHeaders getMimeHeaders();

    public abstract void saveChanges() throws SOAPException;

    public abstract boolean saveRequired();

    public abstract void writeTo(OutputStream out) throws SOAPException, IOException;
}
