package com.renrorel.security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads an encrypted text file: the line {AS ENCRYPTED}, then the text (UTF-8) encrypted
 * with Blowfish under the SHA-256 hash of the key, in Base64 lines. rssEncryptedWriter
 * writes such files.
 */
public class rssEncryptedReader extends BufferedReader
{
	public static final String HEADER = "{AS ENCRYPTED}";

	private InputStream in;
	private String key;
	private BufferedReader plain;

	public rssEncryptedReader(InputStream in)
	{
		super(new StringReader(""));
		this.in = in;
	}

	public void useKey(String key)
	{
		this.key = key;
	}

	/** The Blowfish cipher for the given mode and key. */
	static Cipher cipher(int mode, String key) throws Exception
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "Blowfish"));
		return c;
	}

	/** Reads the whole stream, skips the {AS ENCRYPTED} line and decrypts the rest. */
	public void prefetch() throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bo.write(buf, 0, n);
		String body = bo.toString("ISO-8859-1");
		if (body.startsWith(HEADER))
			body = body.substring(HEADER.length());
		try
		{
			byte[] data = Base64.getMimeDecoder().decode(body.trim());
			String text = data.length == 0 ? "" : new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
			plain = new BufferedReader(new StringReader(text));
		}
		catch (Exception e)
		{
			throw new IOException("Cannot decrypt: " + e);
		}
	}

	public String readLine() throws IOException
	{
		if (plain == null)
			prefetch();
		return plain.readLine();
	}

	public void close() throws IOException
	{
		in.close();
		super.close();
	}
}
