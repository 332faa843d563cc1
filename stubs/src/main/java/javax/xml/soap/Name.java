// Stand-in for javax.xml.soap.Name of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** The qualified name of an element or attribute. */
public interface Name {

    String getLocalName();

    String getQualifiedName();

    String getPrefix();

    String getURI();
}
