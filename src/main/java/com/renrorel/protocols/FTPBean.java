/*
 * Wraps one FtpBean session in methods that return true on success and false on failure, and keeps
 * the exception from the most recent call for getLastError. connect must run first, because the
 * other operations use the session field directly. setBinary and setAscii set a flag that get and
 * put read each time they run. Every operation stores either null or the caught exception through
 * setLastErr, so each call overwrites the previous error.
 */
package com.renrorel.protocols;

import ftp.FtpBean;

/**
 * A facility for managing FTP client sessions. 
 */
public class FTPBean {
	/**
	 * Null until connect runs and again after a successful close; operations called with no
	 * session fail, and the NullPointerException is kept as the last error.
	 */
	private FtpBean ftp;
	/**
	 * False, the default, means ASCII transfers.
	 */
	private boolean binary = false;
	private Exception lastError;

	public FTPBean() {
	}

	public boolean connect(String host, String user, String password) {
		try {
			// Closes the earlier session before replacing it, so reconnecting does not leave the
			// old one open.
			if (ftp != null) ftp.close();
			ftp = new FtpBean();
			ftp.ftpConnect(host, user, password);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	} 

	public boolean close() {
		try {
			ftp.close();
			// Set to null only when close succeeds; if close throws, the old session object is
			// kept.
			ftp=null;
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}

	public void setBinary() {
		binary = true;
	}

	public void setAscii() {
		binary = false;
	}

	public boolean get(String remoteFile, String localFile ) {
		 // returns success status (true/false)
		try {
			if (binary)
				ftp.getBinaryFile(remoteFile, localFile);
			else
				ftp.getAsciiFile(remoteFile, localFile);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}
        
        public boolean put(String localFile, String remoteFile ) {
		 // returns success status (true/false)
		try {
			if (binary)
				ftp.putBinaryFile(localFile,remoteFile);
			else
				ftp.putAsciiFile(localFile,remoteFile, null);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}

	public boolean cd(String directory) {
		try {
			ftp.setDirectory(directory);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}
	public Object dir() {
		try {
			// The error is cleared first, so a failure in the listing call replaces it; on failure
			// the method returns null and the exception is in getLastError.
			setLastErr(null);
			return ftp.getDirectoryContent();
		} catch (Exception e) {
			setLastErr(e);
			return null;
		}
	}

	public boolean remove(String fileName) {
		try {
			ftp.fileDelete(fileName);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}

	public boolean rename(String from, String to) {
		try {
			ftp.fileRename(from, to);
			return setLastErr(null);
		} catch (Exception e) {
			return setLastErr(e);
		}
	}
	
	/**
	 * Stores the error and returns true only when it is null, which lets each method record and
	 * return its result in one statement.
	 */
	public boolean setLastErr(Exception re) {
		lastError = re;
		return (lastError == null);
	}
	
	public Exception getLastError() {
		return lastError;
	}	
}
