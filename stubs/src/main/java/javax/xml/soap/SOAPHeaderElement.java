// Stand-in for javax.xml.soap.SOAPHeaderElement of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** A child element of the SOAP Header. */
public interface SOAPHeaderElement extends SOAPElement {

    String getActor();

    void setActor(String actorURI);

    boolean getMustUnderstand();

    void setMustUnderstand(boolean mustUnderstand);
}
