// Stand-in for javax.xml.soap.SOAPException of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/**
 * Signals a failure in building, reading or sending a SOAP message. jaxm-api's JAXMException
 * extends it and uses all four constructors.
 */
public class SOAPException extends Exception {

    public SOAPException() {
        super();
    }

    public SOAPException(String reason) {
        super(reason);
    }

    public SOAPException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public SOAPException(Throwable cause) {
        super(cause);
    }

    /** The wrapped exception, or null. */
    public Throwable getCause() {
        return super.getCause();
    }
}
