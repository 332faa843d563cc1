package com.sun.xml.messaging.util;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream over the first count bytes of a buffer, typically the buffer of a
 * ByteOutputStream, so that no copy is made.
 */
public class ByteInputStream extends ByteArrayInputStream {

    public ByteInputStream(byte[] buf, int count) {
        super(buf, 0, count);
    }
}
