// Stand-in for javax.xml.soap.SOAPBody of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** The SOAP Body element. */
public interface SOAPBody extends SOAPElement {

    SOAPBodyElement addBodyElement(Name name) throws SOAPException;

    SOAPFault addFault() throws SOAPException;

    SOAPFault getFault();

    boolean hasFault();
}
