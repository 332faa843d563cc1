package com.renrorel.security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads an encrypted text file.
 *
 * The file starts with the line <code>{AS ENCRYPTED}</code>; the rest is the
 * Base64 (MIME) form of the plain text (UTF-8), encrypted with Blowfish/ECB/PKCS5Padding
 * under the SHA-256 hash of the key string (UTF-8). rssEncryptedWriter writes such files.
 *
 * <code>prefetch()</code> reads and decrypts the whole stream; the reading methods then
 * serve the plain text (they call prefetch() themselves when it has not been done).
 */
public class rssEncryptedReader extends BufferedReader
{
	/** The first line of every encrypted file. */
	public static final String HEADER = "{AS ENCRYPTED}";

	static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

	private InputStream in;
	private String key;
	/** The decrypted text, null until prefetch() has run. */
	private BufferedReader plain;
	private boolean closed = false;

	public rssEncryptedReader(InputStream in)
	{
		super(new StringReader(""));
		this.in = in;
	}

	/** Sets the key (a password) the text is decrypted with. */
	public void useKey(String key)
	{
		this.key = key;
	}

	/**
	 * Reads the whole stream, skips the {AS ENCRYPTED} line and decrypts the rest.
	 * Does nothing when already done.
	 */
	public void prefetch() throws IOException
	{
		synchronized (lock)
		{
			ensureOpen();
			if (plain != null) return;
			if (key == null) throw new IOException("No key given for the encrypted text");

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				bo.write(buf, 0, n);

			String all = new String(bo.toByteArray(), StandardCharsets.ISO_8859_1);
			int eol = all.indexOf('\n');
			String first = (eol < 0) ? all : all.substring(0, eol);
			if (first.endsWith("\r")) first = first.substring(0, first.length() - 1);
			String body = all;
			if (first.trim().equals(HEADER))
				body = (eol < 0) ? "" : all.substring(eol + 1);

			byte[] data;
			try
			{
				data = Base64.getMimeDecoder().decode(body);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Encrypted text is damaged: " + e.getMessage());
			}

			String text = "";
			if (data.length > 0)
			{
				try
				{
					Cipher c = cipher(Cipher.DECRYPT_MODE, key);
					text = new String(c.doFinal(data), StandardCharsets.UTF_8);
				}
				catch (BadPaddingException e)
				{
					throw new IOException("Cannot decrypt: wrong key or damaged file");
				}
				catch (GeneralSecurityException e)
				{
					throw new IOException("Cannot decrypt: " + e);
				}
			}
			plain = new BufferedReader(new StringReader(text));
		}
	}

	/** The Blowfish cipher for the given mode and key string. */
	static Cipher cipher(int mode, String key) throws GeneralSecurityException
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(mode, new SecretKeySpec(k, "Blowfish"));
		return c;
	}

	private void ensureOpen() throws IOException
	{
		if (closed) throw new IOException("Stream closed");
	}

	private BufferedReader text() throws IOException
	{
		ensureOpen();
		if (plain == null) prefetch();
		return plain;
	}

	public String readLine() throws IOException
	{
		synchronized (lock)
		{
			return text().readLine();
		}
	}

	public int read() throws IOException
	{
		synchronized (lock)
		{
			return text().read();
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (lock)
		{
			return text().read(cbuf, off, len);
		}
	}

	public long skip(long n) throws IOException
	{
		synchronized (lock)
		{
			return text().skip(n);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized (lock)
		{
			return text().ready();
		}
	}

	public boolean markSupported()
	{
		return false;
	}

	public void mark(int readAheadLimit) throws IOException
	{
		throw new IOException("mark() not supported");
	}

	public void reset() throws IOException
	{
		throw new IOException("reset() not supported");
	}

	public void close() throws IOException
	{
		synchronized (lock)
		{
			if (closed) return;
			closed = true;
			plain = null;
			in.close();
			super.close();
		}
	}
}
