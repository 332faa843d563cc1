// Stand-in for javax.xml.soap.SOAPHeader of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.util.Iterator;

/** The SOAP Header element. */
public interface SOAPHeader extends SOAPElement {

    SOAPHeaderElement addHeaderElement(Name name) throws SOAPException;

    /** The header elements targeted at the given actor, left in place. */
    Iterator examineHeaderElements(String actor);

    /** The header elements targeted at the given actor, detached from the header. */
    Iterator extractHeaderElements(String actor);
}
