package com.sun.xml.messaging.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be taken without a copy. Only the first getCount()
 * bytes of getBytes() are data.
 */
public class ByteOutputStream extends ByteArrayOutputStream {

    public ByteOutputStream() {
        super();
    }

    /** The internal buffer itself, not a copy; it may be longer than getCount(). */
    public byte[] getBytes() {
        return buf;
    }

    /** The number of bytes written so far. */
    public int getCount() {
        return count;
    }
}
