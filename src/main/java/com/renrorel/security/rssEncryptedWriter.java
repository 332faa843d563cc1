package com.renrorel.security;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Writes an encrypted text file that rssEncryptedReader reads. The text is collected;
 * flush() writes nothing, close() writes {AS ENCRYPTED}, the encrypted text and closes.
 */
public class rssEncryptedWriter extends BufferedWriter
{
	private OutputStream out;
	private String key;
	private StringWriter text;

	public rssEncryptedWriter(OutputStream out)
	{
		this(out, new StringWriter());
	}

	private rssEncryptedWriter(OutputStream out, StringWriter text)
	{
		super(text);
		this.out = out;
		this.text = text;
	}

	public void useKey(String key)
	{
		this.key = key;
	}

	public void flush()
	{
	}

	public void close() throws IOException
	{
		super.flush();
		try
		{
			byte[] enc = rssEncryptedReader.cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toString().getBytes("UTF-8"));
			out.write((rssEncryptedReader.HEADER + "\r\n" + Base64.getMimeEncoder().encodeToString(enc) + "\r\n").getBytes("ISO-8859-1"));
		}
		catch (Exception e)
		{
			throw new IOException("Cannot encrypt: " + e);
		}
		out.close();
	}
}
