// Stand-in for ftp.FtpBean, a third-party FTP client bean that no registry serves; written over
// Apache commons-net FTPClient with the members com.renrorel.protocols.FTPBean calls.
package ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One FTP session. Every operation throws on failure: an exception of commons-net as it comes, or
 * an IOException carrying the server's last reply when FTPClient reports false.
 */
public class FtpBean {
	private final FTPClient client = new FTPClient();

	public FtpBean() {
		// Keep listing lines no parser understands, so getDirectoryContent loses none. The empty
		// system key lets FTPClient pick the parser from the server's SYST reply.
		FTPClientConfig config = new FTPClientConfig("");
		config.setUnparseableEntries(true);
		client.configure(config);
	}

	/**
	 * Connects to host (or host:port, port 21 by default), logs in and enters passive mode.
	 */
	public void ftpConnect(String host, String user, String password) throws Exception {
		String name = host;
		int port = FTP.DEFAULT_PORT;
		int colon = host.lastIndexOf(':');
		if (colon >= 0 && host.indexOf(':') == colon) { // a single colon: host:port
			name = host.substring(0, colon);
			port = Integer.parseInt(host.substring(colon + 1).trim());
		}
		client.connect(name, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			IOException e = replyError();
			disconnectQuietly();
			throw e;
		}
		if (!client.login(user, password)) {
			IOException e = replyError();
			disconnectQuietly();
			throw e;
		}
		client.enterLocalPassiveMode();
	}

	/**
	 * Logs out and disconnects; the connection is dropped even when the logout fails.
	 */
	public void close() throws Exception {
		if (!client.isConnected())
			return;
		boolean loggedOut;
		try {
			loggedOut = client.logout();
		} finally {
			client.disconnect();
		}
		if (!loggedOut)
			throw replyError();
	}

	public void getBinaryFile(String remoteFile, String localFile) throws Exception {
		retrieve(FTP.BINARY_FILE_TYPE, remoteFile, localFile);
	}

	public void getAsciiFile(String remoteFile, String localFile) throws Exception {
		retrieve(FTP.ASCII_FILE_TYPE, remoteFile, localFile);
	}

	public void putBinaryFile(String localFile, String remoteFile) throws Exception {
		store(FTP.BINARY_FILE_TYPE, localFile, remoteFile);
	}

	/**
	 * The third argument is not used (callers pass null).
	 */
	public void putAsciiFile(String localFile, String remoteFile, String unused) throws Exception {
		store(FTP.ASCII_FILE_TYPE, localFile, remoteFile);
	}

	public void setDirectory(String directory) throws Exception {
		checkConnected();
		check(client.changeWorkingDirectory(directory));
	}

	/**
	 * The listing of the current directory: a String with the server's raw line for each file,
	 * separated by newlines ("" for an empty directory).
	 */
	public Object getDirectoryContent() throws Exception {
		checkConnected();
		FTPFile[] files = client.listFiles();
		if (files == null) // not expected from FTPClient; treated as a failure all the same
			throw replyError();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			FTPFile f = files[i];
			if (f == null || f.getRawListing() == null)
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(f.getRawListing());
		}
		return sb.toString();
	}

	public void fileDelete(String fileName) throws Exception {
		checkConnected();
		check(client.deleteFile(fileName));
	}

	public void fileRename(String from, String to) throws Exception {
		checkConnected();
		check(client.rename(from, to));
	}

	private void retrieve(int fileType, String remoteFile, String localFile) throws Exception {
		checkConnected();
		check(client.setFileType(fileType));
		File local = new File(localFile);
		boolean existed = local.exists();
		boolean ok = false;
		OutputStream out = new FileOutputStream(local);
		try {
			ok = client.retrieveFile(remoteFile, out);
		} finally {
			out.close();
			// Do not leave behind an empty file the failed transfer created.
			if (!ok && !existed)
				local.delete();
		}
		check(ok);
	}

	private void store(int fileType, String localFile, String remoteFile) throws Exception {
		checkConnected();
		check(client.setFileType(fileType));
		InputStream in = new FileInputStream(localFile);
		try {
			check(client.storeFile(remoteFile, in));
		} finally {
			in.close();
		}
	}

	private void checkConnected() throws IOException {
		if (!client.isConnected())
			throw new IOException("FTP: not connected");
	}

	private void check(boolean ok) throws IOException {
		if (!ok)
			throw replyError();
	}

	private IOException replyError() {
		String reply = client.getReplyString();
		return new IOException(reply == null ? "FTP: no reply" : reply.trim());
	}

	private void disconnectQuietly() {
		try {
			client.disconnect();
		} catch (IOException e) {
			// the reply error is what counts
		}
	}
}
