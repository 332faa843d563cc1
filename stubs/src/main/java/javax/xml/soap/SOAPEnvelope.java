// Stand-in for javax.xml.soap.SOAPEnvelope of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** The SOAP Envelope element: it makes names and holds the Header and the Body. */
public interface SOAPEnvelope extends SOAPElement {

    Name createName(String localName) throws SOAPException;

    Name createName(String localName, String prefix, String uri) throws SOAPException;

    SOAPHeader getHeader() throws SOAPException;

    SOAPBody getBody() throws SOAPException;
}
