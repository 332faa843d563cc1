// Stand-in for javax.xml.soap.Text of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** A text node of the SOAP tree. */
public interface Text extends Node {

    boolean isComment();
}
