package com.sun.xml.messaging.soap.dom4j;

/**
 * An unchecked failure in building the SOAP tree, such as an entity or processing instruction in a
 * SOAP document, or an operation not implemented.
 */
public class TreeException extends RuntimeException {

    public TreeException(String message) {
        super(message);
    }
}
