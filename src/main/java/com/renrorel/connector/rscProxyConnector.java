package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.rscSearchCriteria;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.TreeMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * The ProxyConnector is used to get proxy behaviour out of rimpSpider
 *
 * This allows, firewall crossing, mirroring and a central proxy server for
 *  getting items in load balanced targets out at a given loction.
 */
public class rscProxyConnector extends rscConnector {

	static final String NAME="RenroRel SSL Proxy Client";

	private SSLSocket socket;
	private TreeMap config;

	private String remoteHost;
	private int remotePort;
	private String remoteConnector;
	private String keyFile;
	private String keyPhrase;


	private rscRemoteProtocol remote;

	// these are used for reading/writing objects across the socket
	private ObjectInputStream reader;
	private ObjectOutputStream writer;

//=========================================================
public rscProxyConnector() {
	setName(NAME);
}
//---------------------------------------------------------
public void initialize(Object theObj) throws Exception {

	// this line adds an SSL provider
	Security.addProvider(new Provider());

	// the remote host comes from the proxyHost parameter
	remoteHost=getParam("proxyHost");

	String x=getParam("proxyPort");
	if(x==null) remotePort=776;
	else remotePort=Integer.parseInt(x);

	keyFile=getParam("keyFile");

	if(keyFile==null) {
		keyFile=System.getProperty("com.renrorel.certificatesFile");
	}

	// by default, we look for a public/private keyfile if one isn't specified
	//   in the configuration

	if(keyFile==null) {
		debug("ProxyConnector is not configured with SSL parameters, nor is com.renrorel.certificatefile present in Java properties");
		debug("ProxyConnector will NOT use secure channels");

		remote=new rscRemoteProtocol(remoteHost, remotePort, null);

	} else {
		connectSSLServer();
		debug("Create remoteProtocol layer");
		// after connecting the SSLSocket, we create the protocol stream
		//    with the rscRemoteProtocol class
		remote=new rscRemoteProtocol(socket, null);
		debug("remoteProtocol layer created");
	}

	reader=new ObjectInputStream(remote.getSocket().getInputStream());
	writer=new ObjectOutputStream(remote.getSocket().getOutputStream());

	remote.sendCommand(rscRemoteProtocol.CMDCONFIG);

	writer.writeObject( getParam("remoteConnectorName")  );

	remoteExpect("ok");

	debug("rscProxyConnector initialized OK");
}
//---------------------------------------------------------
 public void selectEntries() throws Exception {
	remote.sendCommand(rscRemoteProtocol.CMDSELECT);

	remoteExpect("ok");
 }
//---------------------------------------------------------
public Entry getNextEntry() throws Exception {
		Entry e;

		// send COMMAND
		remote.sendCommand(rscRemoteProtocol.CMDGETNEXT);

		debug("Stream readEntry");
		if( (e=readEntry())!=null ) return e;

	return null;
}
//---------------------------------------------------------
public void modEntry(Entry theEntry, rscSearchCriteria theCri) throws Exception {
		remote.sendCommand(rscRemoteProtocol.CMDMODIFY);

		writer.writeObject(theEntry);
		writer.writeObject(theCri);

		remoteExpect("ok");
}
//---------------------------------------------------------
public void deleteEntry(Entry theEntry, rscSearchCriteria theCri) throws Exception {
		remote.sendCommand(rscRemoteProtocol.CMDDELETE);

		writer.writeObject(theEntry);
		writer.writeObject(theCri);

		remoteExpect("ok");
}
//---------------------------------------------------------
public Entry findEntry(rscSearchCriteria theCri) throws Exception {
		remote.sendCommand(rscRemoteProtocol.CMDFIND);

		writer.writeObject(theCri);

		remoteExpect("ok");

		// below here we should have an entry
		return readEntry();
}
//---------------------------------------------------------
public void putEntry(Entry theEntry) throws Exception {
		remote.sendCommand(rscRemoteProtocol.CMDADD);
		writer.writeObject(theEntry);

		remoteExpect("ok");
}
//---------------------------------------------------------
public void connectSSLServer() throws Exception {

	SocketFactory sslFact = null;

	String p;

	p=getParam("keyPass");

	if(p==null) p=System.getProperty("com.renrorel.certificatesFilePassword");

	// The KeyStore object must be created with the same
	// parameters as when it was stored.
	KeyStore keyStore;

	TrustManagerFactory trustFact = null;

	debug("Initialize SSL Socket layer");

	if(p==null) {
		debug("ProxyConnector will not supply authentication (SSL only)");
		sslFact = SSLSocketFactory.getDefault();

	} else {
		debug("ProxyConnector will supply additional authentication (SSL only)");

		char[] passphrase = p.toCharArray();

		// Create and init an SSLContext which will return instances of SSLSockets
		// and SSLServerSockets

		SSLContext ctx;
		ctx=SSLContext.getInstance("TLS");

		// The key manager handles the PublicKeys used during
		// the certificate exchanges

		String algorithm = "SunX509";  // or can be IbmX509
		KeyManagerFactory keyFact;

		keyFact = KeyManagerFactory.getInstance(algorithm);

		// initialize the key manager store
		keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(keyFile),
				passphrase);

		keyFact.init(keyStore, passphrase);

		// Now we initialize our TrustManagerFactory
		trustFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustFact.init(keyStore);

		ctx.init(keyFact.getKeyManagers(), trustFact.getTrustManagers(), null);
		sslFact = ctx.getSocketFactory();
	}

	debug("Connect remote SSL Socket");

	socket = (SSLSocket) sslFact.createSocket(remoteHost, remotePort);

	debug("Remote Connection established");
}
//---------------------------------------------------------
// readEntry, not part of rscConnector interface
public Entry readEntry() throws Exception {
		Object obj=reader.readObject();
		if(obj==null) {
			debug("Object reader returns: NULL");
			return null;
		}
		debug("Object in stream: "+obj.getClass().getName());
		if(obj instanceof Entry) return (Entry) obj;
		if(obj instanceof Boolean) return null;
		if(obj instanceof Exception) throw (Exception) obj;

		debug("Unhandled object in stream: "+obj.getClass().getName());
		throw new IOException("Unhandled object in stream: "+obj.getClass().getName());
}

//---------------------------------------------------------
// if error, throw an exception w/ the remote error message

public boolean remoteExpect(String theExpect) throws Exception {
		Object obj=reader.readObject();

		debug("readObject: "+obj.toString());

		if(obj instanceof String) {
					if(((String)obj).compareToIgnoreCase(theExpect)==0) return true;
					throw new IOException("Expected "+theExpect+", got "+obj);
		}
		if(obj instanceof Boolean) return ((Boolean)obj).booleanValue();
		if(obj instanceof Exception) throw (Exception) obj;

		debug("Unhandled object in stream: "+obj.getClass().getName());
		throw new IOException("Unhandled object in stream: "+obj.getClass().getName());
}

//---------------------------------------------------------
  public String getVersion() {
	return  "$Revision: 1.3 $" + "\n" + "$Date: 2001/08/26 06:28:12 $";
  }
}
