/*
 * Connects to a remote peer over a socket through rscRemoteProtocol, either as the server end or
 * as a client. initialize picks the mode. Given a Socket, it acts as the server end and reads
 * entries as a stream. Otherwise it connects to proxyHost/proxyPort and sends its connectorConfig
 * section to the peer as a config entry. Adds, modifications, deletions and finds each send a
 * command line followed by one or two entries written by the protocol's parser.
 */
package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.rscSearchCriteria;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class rscRemote extends rscConnector {
    private final String myName="RenroRel Proprietary Network Client Connector";
    private Hashtable	map = new Hashtable();
    private Hashtable	data = new Hashtable();
    private Enumeration	dataEnum = null;
    private Entry	currentEntry;
    private boolean	getall = false;
    private boolean	isserver = false;
    private rscRemoteProtocol conn;

    public  rscRemote() {
	    setName(myName);
	    setCapabilities(-1);
    }

    /**
     * Writes the reason straight to the socket's output stream, one byte per char, outside the
     * protocol writer and with no line terminator. Write failures are ignored so that terminate
     * always runs.
     */
    public void abort(String reason)
    {
	if(conn != null) {
	    try {
		OutputStream os = conn.getSocket().getOutputStream();
		for(int i=0; i<reason.length(); i++)
			os.write(reason.charAt(i));
		os.flush();
	    } catch(Exception e) {
	    }
	}
	terminate();
    }

    /**
     * Sends quit and closes, swallowing any failure; once conn is null a second call does nothing.
     */
    public void terminate()
    {
	if(conn != null) {
	    try {
		conn.sendData(rscRemoteProtocol.cmdQuit);
	    } catch(Exception e) {
	    }
	    try {
		conn.close();
		conn = null;
	    } catch(Exception e) {}
	}
    }

    public void initialize(Object s) throws Exception {

	// A socket means this is the server end: the peer streams entries, so getall is forced on.
	if(s != null && (s instanceof java.net.Socket)) {
	    conn = new rscRemoteProtocol((Socket) s, getParam("cryptoKey") );
	    isserver = true;
	    getall = true;
	} else {
	    // Client mode needs the connectorConfig section; it becomes the whole configuration and is
	    // sent to the peer, whose side reads connectorType from it to load its connector.
	    TreeMap tm = (TreeMap) getConfiguration().get("connectorConfig");
	    if(tm == null) {
		throw new Exception("no connectorConfig section in configuration");
	    }
	    String proxyHost = getParam("proxyHost");
	    // A missing or non-numeric proxyPort makes the Integer constructor throw
	    // NumberFormatException.
	    Integer proxyPort = new Integer(getParam("proxyPort"));
	    conn = new rscRemoteProtocol(proxyHost, proxyPort.intValue(), (String) tm.get("cryptoKey"));
	    // Only "true", in any case, turns getall on; any other value leaves one getnext request
	    // per entry.
	    if( getParam("getall") != null && getParam("getall").compareToIgnoreCase("true") == 0) {
		getall = true;
	    }
	    // Order matters: configureRemote reads getConfiguration, so the section must be installed
	    // first for it to be what gets sent.
	    setConfiguration(tm);
	    configureRemote();
	}
    }

    // return a Vector with all field IDs
    public Vector getFieldNames() throws Exception {
	Vector fieldList = new Vector();
	Enumeration keys = map.keys();

	while( keys.hasMoreElements() ) {
	    String entryID = (String) keys.nextElement();
	    fieldList.add(entryID);
	}

	return fieldList;
    }

    // Sends the local configuration to the remote side as a "config" entry
    public void configureRemote() throws Exception {
	TreeMap tm = getConfiguration();
	Entry e = new Entry();
	Iterator it =  tm.keySet().iterator();

	    while( it.hasNext() ) {
		    String name = (String) it.next();
		    // Each configuration value must be a String or the cast throws ClassCastException.
		    e.setAttribute( name, (String) tm.get(name) );
	    }
	    conn.writeEntry( rscRemoteProtocol.cmdConfig, e);
    }

    public void selectEntries() throws Exception {
	getConfiguration();
	
	    if( isserver ) {
		return;	// server is taking care of everything
	    }
	    // Without getall nothing is sent here; getNextEntry then asks for each entry with its own
	    // getnext.
	    if( getall ) {
		conn.sendCommand( rscRemoteProtocol.cmdGetAll );
	    }
    }

    public Entry getFirstEntry() throws Exception {
	    throw new Exception("getFirstEntry not supported by rscRemote");
    }

    public Entry getNextEntry() throws Exception {
	// In getall mode the peer is already streaming, so only the next entry is parsed; otherwise
	// readEntry sends getnext first.
	if( getall ) {
		return conn.getnext();
	} else {
		return conn.readEntry();
	}
    }

    // this puts an entry into database
    public void putEntry(Entry e) throws Exception
    {
	conn.writeEntry( rscRemoteProtocol.cmdAdd, e);
	// expect throws IOException if the reply line is anything but ok, compared case-insensitively.
	conn.expect(rscRemoteProtocol.cmdOK);
    }

    public void modEntry(Entry entry, rscSearchCriteria filterCriteria) throws Exception
    {
	// The criteria entry goes first and the entry second, the order rscRemoteConnect reads them
	// in.
	conn.writeEntry( rscRemoteProtocol.cmdModify, this.search2String(filterCriteria) );
	conn.putnext(entry);
	conn.expect(rscRemoteProtocol.cmdOK);
    }

    public void deleteEntry(Entry entry,rscSearchCriteria filterCriteria) throws Exception {
	conn.writeEntry( rscRemoteProtocol.CMDDELETE, search2String(filterCriteria));
	conn.putnext(entry);
	conn.expect(rscRemoteProtocol.cmdOK);
    }

    public Entry findEntry(rscSearchCriteria filterCriteria) throws Exception {
	conn.writeEntry( rscRemoteProtocol.CMDFIND, search2String(filterCriteria));
	// A single entry is read back as the reply.
	return conn.getnext();
    }

    /**
     * Packs each search string under keys "0", "1", ... and stops at the first index that returns
     * null, so two criteria give attributes "0" and "1" and no criteria give an empty entry.
     */
    private Entry search2String(rscSearchCriteria filterCriteria)
    {
	int k=0;
	Entry e = new Entry();
	String s;

	while( (s = filterCriteria.getSearchString(k)) != null ) {
	    e.setAttribute( Integer.toString(k),s);
	    k++;
	}
	return e;
    }

    public rscRemoteProtocol getProtocolHandler()
    {
	    return this.conn;
    }

    public String getVersion() {
	StringBuffer retval = new StringBuffer();
	    retval.append("$Revision: 1.3 $" + "\n");
	    retval.append("$Date: 2001/08/26 06:28:12 $");
	    return( retval.toString() );
    }
}
