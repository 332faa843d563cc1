// Stand-in for com.sun.net.ssl.TrustManagerFactory, gone from the JDK: hands on to javax.net.ssl.TrustManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public class TrustManagerFactory
{
	private javax.net.ssl.TrustManagerFactory tmf;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory tmf) { this.tmf = tmf; }

	public static String getDefaultAlgorithm()
	{
		return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks) throws KeyStoreException
	{
		tmf.init(ks);
	}

	/**
	 * Returns javax.net.ssl trust managers, unlike the old com.sun.net.ssl class, which returned
	 * com.sun.net.ssl.TrustManager arrays.
	 */
	public javax.net.ssl.TrustManager[] getTrustManagers()
	{
		return tmf.getTrustManagers();
	}
}
