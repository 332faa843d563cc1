package com.sun.xml.messaging.util;

/**
 * A unique identifier held as its text form, used for ebXML message ids.
 */
public class UUID {

    private String id;

    public UUID(String id) {
        this.id = id;
    }

    /** The id text. */
    public String toString() {
        return id;
    }
}
