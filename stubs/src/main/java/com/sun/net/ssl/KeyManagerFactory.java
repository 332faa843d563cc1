// Stand-in for com.sun.net.ssl.KeyManagerFactory, gone from the JDK: hands on to javax.net.ssl.KeyManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory
{
	private javax.net.ssl.KeyManagerFactory kmf;

	private KeyManagerFactory(javax.net.ssl.KeyManagerFactory kmf) { this.kmf = kmf; }

	public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		kmf.init(ks, password);
	}

	/**
	 * Returns javax.net.ssl key managers, unlike the old com.sun.net.ssl class, which returned
	 * com.sun.net.ssl.KeyManager arrays.
	 */
	public javax.net.ssl.KeyManager[] getKeyManagers()
	{
		return kmf.getKeyManagers();
	}
}
