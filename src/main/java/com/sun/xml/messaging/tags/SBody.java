package com.sun.xml.messaging.tags;

/**
 * Text collected for the body of a message. JaxmSend.msg2SB puts it into the envelope verbatim,
 * so it must be well-formed XML content.
 */
public class SBody {

    private StringBuffer text = new StringBuffer();

    public SBody() {
    }

    /** Appends s to the text so far. */
    public void addText(String s) {
        text.append(s);
    }

    /** The text collected so far, "" if none. */
    public String getBody() {
        return text.toString();
    }
}
