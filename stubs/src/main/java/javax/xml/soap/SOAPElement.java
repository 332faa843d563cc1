// Stand-in for javax.xml.soap.SOAPElement of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.util.Iterator;

/** An element of the SOAP tree. */
public interface SOAPElement extends Node {

    SOAPElement addChildElement(Name name) throws SOAPException;

    SOAPElement addChildElement(String localName) throws SOAPException;

    SOAPElement addChildElement(String localName, String prefix) throws SOAPException;

    SOAPElement addChildElement(String localName, String prefix, String uri) throws SOAPException;

    SOAPElement addTextNode(String text) throws SOAPException;

    SOAPElement addAttribute(Name name, String value) throws SOAPException;

    SOAPElement addNamespaceDeclaration(String prefix, String uri) throws SOAPException;

    String getAttributeValue(Name name);

    /** An iterator over the Name of each attribute. */
    Iterator getAllAttributes();

    String getNamespaceURI(String prefix);

    /** An iterator over the prefixes (String) declared on this element. */
    Iterator getNamespacePrefixes();

    Name getElementName();

    boolean removeAttribute(Name name);

    boolean removeNamespaceDeclaration(String prefix);

    /** An iterator over the child elements. */
    Iterator getChildElements();

    /** An iterator over the child elements with the given name. */
    Iterator getChildElements(Name name);

    void setEncodingStyle(String encodingStyle) throws SOAPException;

    String getEncodingStyle();
}
