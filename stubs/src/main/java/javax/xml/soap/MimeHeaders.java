// Stand-in for javax.xml.soap.MimeHeaders of the early, non-DOM javax.xml.soap API that the project
// implements (com.sun.xml.messaging.soap); only the members the project calls or implements.
package javax.xml.soap;

import java.util.Iterator;
import java.util.Vector;

/**
 * An ordered list of MIME headers. Names compare ignoring case; a name may occur more than once.
 */
public class MimeHeaders {

    private Vector headers = new Vector();

    public MimeHeaders() {
    }

    /** Appends a header. */
    public void addHeader(String name, String value) {
        headers.addElement(new MimeHeader(name, value));
    }

    /**
     * Replaces the value of the first header with this name (any case) and removes the other
     * headers of that name; adds the header if there is none.
     */
    public void setHeader(String name, String value) {
        boolean replaced = false;
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.getName().equalsIgnoreCase(name)) {
                if (!replaced) {
                    headers.setElementAt(new MimeHeader(h.getName(), value), i);
                    replaced = true;
                } else {
                    headers.removeElementAt(i--);
                }
            }
        }
        if (!replaced) {
            headers.addElement(new MimeHeader(name, value));
        }
    }

    /** All values of the headers with this name (any case), in order; null if there is none. */
    public String[] getHeader(String name) {
        Vector values = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.getName().equalsIgnoreCase(name)) {
                values.addElement(h.getValue());
            }
        }
        if (values.size() == 0) {
            return null;
        }
        String[] r = new String[values.size()];
        values.copyInto(r);
        return r;
    }

    /** Every header (MimeHeader), in order. */
    public Iterator getAllHeaders() {
        return headers.iterator();
    }

    /** The headers (MimeHeader) whose name is one of names (any case), in order. */
    public Iterator getMatchingHeaders(String[] names) {
        return select(names, true);
    }

    /** The headers (MimeHeader) whose name is none of names (any case), in order. */
    public Iterator getNonMatchingHeaders(String[] names) {
        return select(names, false);
    }

    /** Removes every header with this name (any case). */
    public void removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.getName().equalsIgnoreCase(name)) {
                headers.removeElementAt(i);
            }
        }
    }

    public void removeAllHeaders() {
        headers.removeAllElements();
    }

    /** A copy of the headers whose name is (match true) or is not (match false) in names. */
    private Iterator select(String[] names, boolean match) {
        Vector r = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            boolean found = false;
            for (int j = 0; j < names.length; j++) {
                if (h.getName().equalsIgnoreCase(names[j])) {
                    found = true;
                    break;
                }
            }
            if (found == match) {
                r.addElement(h);
            }
        }
        return r.iterator();
    }
}
