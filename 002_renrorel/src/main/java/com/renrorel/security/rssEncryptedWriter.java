package com.renrorel.security;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Writes an encrypted text file that rssEncryptedReader reads.
 *
 * The written text is collected; <code>flush()</code> writes nothing. <code>close()</code>
 * writes the line <code>{AS ENCRYPTED}</code> (CRLF), then the text (UTF-8) encrypted with
 * Blowfish/ECB/PKCS5Padding under the SHA-256 hash of the key (UTF-8) as Base64 (MIME,
 * 76-character CRLF lines), and closes the stream.
 */
public class rssEncryptedWriter extends BufferedWriter
{
	private OutputStream out;
	private String key;
	private StringBuffer text = new StringBuffer();
	private boolean closed = false;

	public rssEncryptedWriter(OutputStream out)
	{
		// The super writer is never written to; close() closes it and so the stream.
		super(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
		this.out = out;
	}

	/** Sets the key (a password) the text is encrypted with. */
	public void useKey(String key)
	{
		this.key = key;
	}

	private void ensureOpen() throws IOException
	{
		if (closed) throw new IOException("Stream closed");
	}

	public void write(int c) throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();
			text.append((char) c);
		}
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();
			text.append(cbuf, off, len);
		}
	}

	public void write(String s, int off, int len) throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();
			text.append(s, off, off + len);
		}
	}

	/** Writes nothing: the text is encrypted and written as a whole by close(). */
	public void flush() throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();
		}
	}

	public void close() throws IOException
	{
		synchronized (lock)
		{
			if (closed) return;
			closed = true;
			try
			{
				if (key == null) throw new IOException("No key given for the encrypted text");
				byte[] enc;
				try
				{
					Cipher c = rssEncryptedReader.cipher(Cipher.ENCRYPT_MODE, key);
					enc = c.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
				}
				catch (GeneralSecurityException e)
				{
					throw new IOException("Cannot encrypt: " + e);
				}
				String body = Base64.getMimeEncoder().encodeToString(enc);
				out.write((rssEncryptedReader.HEADER + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body.getBytes(StandardCharsets.US_ASCII));
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			finally
			{
				text = null;
				super.close();
			}
		}
	}
}
