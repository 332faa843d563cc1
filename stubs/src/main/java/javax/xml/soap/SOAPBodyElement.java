// Stand-in for javax.xml.soap.SOAPBodyElement of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** A child element of the SOAP Body. */
public interface SOAPBodyElement extends SOAPElement {
}
