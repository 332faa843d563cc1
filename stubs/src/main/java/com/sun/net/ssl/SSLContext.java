// Stand-in for com.sun.net.ssl.SSLContext, gone from the JDK: hands on to javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SSLContext
{
	private javax.net.ssl.SSLContext ctx;

	private SSLContext(javax.net.ssl.SSLContext ctx) { this.ctx = ctx; }

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException
	{
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	/**
	 * Takes javax.net.ssl manager arrays, unlike the old com.sun.net.ssl class, whose init took
	 * com.sun.net.ssl manager arrays.
	 */
	public void init(javax.net.ssl.KeyManager[] km, javax.net.ssl.TrustManager[] tm, SecureRandom random) throws KeyManagementException
	{
		ctx.init(km, tm, random);
	}

	public javax.net.ssl.SSLSocketFactory getSocketFactory()
	{
		return ctx.getSocketFactory();
	}
}
