// Stand-in for javax.xml.soap.SOAPFault of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** A SOAP Fault body element. */
public interface SOAPFault extends SOAPBodyElement {
}
