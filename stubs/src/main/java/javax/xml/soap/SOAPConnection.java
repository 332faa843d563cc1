// Stand-in for javax.xml.soap.SOAPConnection of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/**
 * A point-to-point connection that sends a request and returns the reply. newInstance()
 * instantiates the class named by the System property javax.xml.soap.SOAPConnection, by default
 * com.sun.xml.messaging.client.p2p.HttpSOAPConnection, loaded through the thread's context class
 * loader and else through this class's own loader.
 */
public abstract class SOAPConnection {

    private static final String PROPERTY = "javax.xml.soap.SOAPConnection";
    private static final String DEFAULT = "com.sun.xml.messaging.client.p2p.HttpSOAPConnection";

    public SOAPConnection() {
    }

    public static SOAPConnection newInstance() throws SOAPException {
        return (SOAPConnection) MessageFactory.newInstance(PROPERTY, DEFAULT);
    }

    /** Sends request to endpoint and returns the reply, or null when there is none. */
    public abstract SOAPMessage call(SOAPMessage request, Object endpoint) throws SOAPException;
}
