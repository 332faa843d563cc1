/*
 * Checks a DSA-signed license bundled as classpath resources and exposes its fields.
 * verifyRuntimeLicense loads the license text, its signature and a serialized public key, and
 * verifies the signature. It then parses the text with fileConfig and keeps the license/agreement
 * subtree in the license field, after which verifyLicense prints the holder and checks expiry. The
 * getters read the LicensedUser entry of that subtree, so before a successful verification they
 * see an empty map and return fallback values. signfile produces the signature side, using a
 * serialized private key from the working directory.
 */
package com.renrorel.license;

import com.renrorel.exceptions.LicenseExpiredException;
import com.renrorel.exceptions.LicenseWarningException;
import com.renrorel.fileConfig;
import com.renrorel.function.userFunctions2;

import cryptix.jce.provider.Cryptix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Date;
import java.util.TreeMap;

public class LicenseManager {

	private static final String LICENSE_PATH = "/com/renrorel/rt";
	private static final String LICENSE_FILE = "/com/renrorel/rt/license";
	private static final String LICENSE_SIGN = "/com/renrorel/rt/license.sig";
	private static final String LICENSE_X509 = "/com/renrorel/rt/license.509";
	private static String UNLICENSED_COPY = "*** NO LICENSE INSTALLED ***";

	private KeyPair pair;

	/**
	 * Starts empty so the getters work before verification; it is replaced by the agreement
	 * subtree once the signature checks out.
	 */
	private TreeMap license = new TreeMap();

	public LicenseManager() {
		// Security.addProvider ignores a provider that is already installed, so constructing
		// several managers does not register Cryptix twice.
		Security.addProvider(new Cryptix());
	}

	/**
	 * verifyRuntimeLicense - Takes the license file, (license) its signature
	 * (license.sig) and the public key used to verify it (license.509), and
	 * checks that the signature matches the license. If its all good, loads
	 * the licensing information into the runtime and checks its expiry.
	 * 
	 * @throws Exception
	 */
	public void verifyRuntimeLicense() throws Exception {

		// Load license verification stuff
		byte[] licensefile = loadfile(LICENSE_FILE);
		// Each load throws IOException when its resource is absent, so a missing part stops
		// verification before any signature work.
		byte[] licensesign = loadfile(LICENSE_SIGN);
		byte[] licensex509 = loadfile(LICENSE_X509);

		// Bundle up in an Signature object, and verify it
		Signature dsa;

		// Read the serialized public key
		ObjectInputStream oin = new ObjectInputStream(
				new ByteArrayInputStream(licensex509));
		// The key resource holds a Java-serialized PublicKey object, read back with readObject.
		PublicKey key = (PublicKey) oin.readObject();
		oin.close();

		dsa = Signature.getInstance("SHA1withDSA");
		dsa.initVerify(key);
		dsa.update(licensefile);
		// The signature covers the raw license bytes exactly, so changing any byte of the license
		// file makes verification fail.
		boolean verifies = dsa.verify(licensesign);

		// If all is good, load the config file infomation
		if (verifies) {
			fileConfig flicense = new fileConfig(null);
			flicense.loadConfig(licensefile);

			// Only license then agreement is kept; if either level is missing, license becomes
			// null and the missing-data exception below is thrown.
			license = flicense.getConfig("license");
			if (license != null)
				license = (TreeMap) license.get("agreement");

		} else {
			throw new Exception("Runtime license is missing or not valid");

		}

		if (license == null)
			throw new Exception("Runtime license is missing data");

		verifyLicense();

	}

	/**
	 * Prints the license holder and checks that the license has not expired
	 * and does not expire within the next 30 days.
	 * 
	 * @throws Exception
	 */
	public void verifyLicense() throws Exception {
		System.out.println("********************************************");
		System.out.println("  This product is licensed to:");
		System.out.println("       User: " + this.getUsername());
		System.out.println("    Company: " + this.getCompany());
		System.out.println("    Expires: " + this.getExpiryDate());
		System.out.println("********************************************");
		Date now = new Date();
		// With no LicensedUser entry, getExpiryDate returns a fresh date, which is not before now,
		// so the 30-day check below raises the warning instead.
		if (this.getExpiryDate().before(now)) {
			throw new LicenseExpiredException("License has expired");
		}
		// Adds 30 days in milliseconds: 86,400,000 per day times 30 is 2,592,000,000, which is
		// beyond int range, so the product is taken in long.
		long three_days = (long) now.getTime() + (long) (1000 * 60 * (60 * 24))
				* (long) (30);
		Date now_minus_3 = new Date(three_days);
		// An expiry between now and 30 days ahead raises LicenseWarningException, a type distinct
		// from the expired case.
		if (this.getExpiryDate().before(now_minus_3)) {
			throw new LicenseWarningException(
					"License expires in less than 30 days. Please renew your license.");
		}

	}

	public String getUsername() {
		TreeMap fileTree = (TreeMap) this.license.get("LicensedUser");
		if (fileTree == null)
			return UNLICENSED_COPY;
		return (String) fileTree.get("name");
	}

	public String getCompany() {
		TreeMap fileTree = (TreeMap) this.license.get("LicensedUser");
		if (fileTree == null)
			return UNLICENSED_COPY;
		return (String) fileTree.get("company");
	}

	public Date getExpiryDate() {
		TreeMap fileTree = (TreeMap) this.license.get("LicensedUser");
		if (fileTree == null)
			return new Date();
		String expires = (String) fileTree.get("expires");
		userFunctions2 uf = new userFunctions2();
		// The expires value must be in yyyy-MM-dd form, for example 2030-01-31.
		return uf.parseDate(expires, "yyyy-MM-dd");
	}

	public int getMaxAssemblyLines() {
		TreeMap fileTree = (TreeMap) this.license.get("LicensedUser");
		if (fileTree == null)
			return 0;
		// alcount is stored as text; a missing or non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt((String) fileTree.get("alcount"));
	}

	public String getVersion() {
		TreeMap fileTree = (TreeMap) this.license.get("LicensedUser");
		if (fileTree == null)
			return UNLICENSED_COPY;
		return (String) fileTree.get("version");
	}

	public void signfile(String fileToSign, String signFileName)
			throws Exception {

		// fileToSign is resolved as a classpath resource through loadfile, while the signature is
		// written to the file system.
		byte[] signfile = loadfile(fileToSign);

		Signature dsa = Signature.getInstance("SHA1withDSA");

		// The private key is read as a Java-serialized object from renrorel.priv in the current
		// working directory.
		ObjectInputStream oin = new ObjectInputStream(new FileInputStream(
				"renrorel.priv"));
		PrivateKey pvt = (PrivateKey) oin.readObject();
		oin.close();

		dsa.initSign(pvt);
		dsa.update(signfile);
		byte[] realSig = dsa.sign();

		// With no name given, the signature is named after the input with .sig appended, so
		// license becomes license.sig.
		if (signFileName == null)
			writefile(realSig, fileToSign + ".sig");
		else
			writefile(realSig, signFileName);
	}

	private byte[] loadfile(String filename) throws java.io.IOException {
		// Paths beginning with / resolve from the classpath root rather than this class's package.
		URL url = LicenseManager.class.getResource(filename);
		if (url == null)
			throw new IOException("Resource not found for: " + filename);
		InputStream is = url.openStream();

		ByteArrayOutputStream fileData = new ByteArrayOutputStream();

		int ch;
		// Copies one byte at a time until read returns -1 at end of stream.
		while ((ch = is.read()) != -1) {
			fileData.write(ch);
		}
		fileData.flush();
		return fileData.toByteArray();
	}

	public void writefile(byte[] file, String filename) throws IOException {
		FileOutputStream fis;
		// Creates the named file or overwrites it if it already exists.
		fis = new FileOutputStream(filename);
		fis.write(file);
		fis.close();
	}
}
