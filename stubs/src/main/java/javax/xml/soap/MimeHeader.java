// Stand-in for javax.xml.soap.MimeHeader of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

/** One MIME header: a name and a value. */
public class MimeHeader {

    private final String name;
    private final String value;

    public MimeHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
