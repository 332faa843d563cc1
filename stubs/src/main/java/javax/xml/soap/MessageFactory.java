// Stand-in for javax.xml.soap.MessageFactory of the early, non-DOM javax.xml.soap API that the project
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
        return (MessageFactory) newInstance(PROPERTY, DEFAULT);
    }

    /**
     * An instance of the class named by the System property, else of the default class: loaded
     * through the thread's context class loader first, then through the loader of this class.
     */
    static Object newInstance(String property, String defaultClass) throws SOAPException {
        String className = System.getProperty(property, defaultClass);
        try {
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            if (ccl != null) {
                try {
                    return Class.forName(className, true, ccl).newInstance();
                } catch (ClassNotFoundException e) {
                    // fall back to this class's own loader
                }
            }
            return Class.forName(className, true, MessageFactory.class.getClassLoader()).newInstance();
        } catch (Throwable t) {
            throw new SOAPException("Unable to create " + className, t);
        }
    }

    public abstract SOAPMessage createMessage() throws SOAPException;

    public abstract SOAPMessage createMessage(MimeHeaders headers, InputStream in)
        throws IOException, SOAPException;
}
