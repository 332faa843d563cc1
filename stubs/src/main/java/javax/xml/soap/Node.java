// Stand-in for javax.xml.soap.Node of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** A node of the SOAP tree: an element or a text node. */
public interface Node {

    String getValue();

    void setParentElement(SOAPElement parent) throws SOAPException;

    SOAPElement getParentElement();

    void detachNode();

    void recycleNode();
}
