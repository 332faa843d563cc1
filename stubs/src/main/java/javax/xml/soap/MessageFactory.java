// Stand-in for javax.xml.soap.MessageFactory of the early, non-DOM javax.xml.soap API that 010_messaging
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes SOAP messages. newInstance() instantiates the class named by the System property
 * javax.xml.soap.MessageFactory, by default com.sun.xml.messaging.soap.MessageFactoryImpl, loaded
 * through the thread's context class loader and else through this class's own loader.
 */
public abstract class MessageFactory {

    private static final String PROPERTY = "javax.xml.soap.MessageFactory";
    private static final String DEFAULT = "com.sun.xml.messaging.soap.MessageFactoryImpl";

    public MessageFactory() {
    }

    public static MessageFactory newInstance() throws SOAPException {
        String className = System.getProperty(PROPERTY, DEFAULT);
        try {
            Class c = load(className);
            return (MessageFactory) c.newInstance();
        } catch (Throwable t) {
            throw new SOAPException("Unable to create " + className, t);
        }
    }

    /** The thread's context class loader first, then the loader of this class. */
    private static Class load(String className) throws ClassNotFoundException {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        if (ccl != null) {
            try {
                return Class.forName(className, true, ccl);
            } catch (ClassNotFoundException e) {
                // fall back to this class's own loader
            }
        }
        return Class.forName(className, true, MessageFactory.class.getClassLoader());
    }

    public abstract SOAPMessage createMessage() throws SOAPException;

    public abstract SOAPMessage createMessage(MimeHeaders headers, InputStream in)
        throws IOException, SOAPException;
}
