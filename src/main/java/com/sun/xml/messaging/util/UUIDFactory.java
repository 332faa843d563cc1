package com.sun.xml.messaging.util;

/**
 * Makes random (version 4) identifiers.
 */
public class UUIDFactory {

    public UUIDFactory() {
    }

    /** A new identifier, for example "3f2b8c1e-5d4a-4e0b-9a6f-1c2d3e4f5a6b". */
    public UUID newUUID() {
        return new UUID(java.util.UUID.randomUUID().toString());
    }
}
