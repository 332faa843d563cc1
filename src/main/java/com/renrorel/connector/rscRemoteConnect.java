/*
 * Runs one server-side session on its own thread. It reads command lines from the peer through the
 * protocol handler of an rscRemote and carries them out on a downstream connector. The peer's
 * config entry is what loads and initializes that connector, so it must arrive before add, modify,
 * delete, find, getnext or getall, which all use proxy. getnext and getall share didselect, so
 * selectEntries runs at most once per session. Any exception ends the loop, reports the error to
 * the peer and closes the connection.
 */
package com.renrorel.connector;

import com.renrorel.RSInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;
import com.renrorel.rscSearchCriteria;

import java.util.TreeMap;

public class rscRemoteConnect extends Thread {

    rscRemote conn;
    rscRemoteProtocol prot;
    RSInterface rs;
    /**
     * Configuration gathered from config entries; keys accumulate across repeated config commands.
     */
    TreeMap tm;
    /**
     * Downstream connector, null until a config command has loaded it.
     */
    rscConnectorInterface proxy;
    boolean didselect = false;

    public rscRemoteConnect( RSInterface rsi, rscRemote c ) {
	    conn = c;
	    rs = rsi;
	    prot=conn.getProtocolHandler();
	    tm = new TreeMap();
    }

    public void run()
    {
	int cmd;
	Exception e = null;
	rscSearchCriteria crit;

	rs.logmsg("rscRemoteConnect started");
	try {
	    while( true ) {
		// getCommand throws IOException on an unknown line, which lands in the catch below.
		cmd = prot.getCommand();
		// a closed connection ends the session just like "quit"
		if( cmd == rscRemoteProtocol.CMDQUIT || cmd == rscRemoteProtocol.EOF) {
		    terminate(null);
		    break;
		}
		rs.logmsg("rscRemoteConnect/readLine: " + cmd);
		// Recognised commands with no case here, such as ok or hello, are read and ignored.
		switch(cmd) {
		    case rscRemoteProtocol.CMDGETNEXT:
				getNext();
			break;
		    case rscRemoteProtocol.CMDCONFIG:
				getConfiguration();
			break;
		    case rscRemoteProtocol.CMDGETALL:
				dumpData();
			break;
		    case rscRemoteProtocol.CMDADD:
				// Each write command replies ok only after the downstream call returns; if that
				// call throws, no ok is sent and the session ends.
				proxy.putEntry(prot.getnext());
				prot.sendData( rscRemoteProtocol.cmdOK );
			break;
		    case rscRemoteProtocol.CMDMODIFY:
				// The criteria entry is read before the data entry, matching what
				// rscRemote.modEntry writes.
				crit = getCriteria();
				proxy.modEntry(prot.getnext(), crit);
				prot.sendData( rscRemoteProtocol.cmdOK );
			break;
		    case rscRemoteProtocol.CMDDELETE:
				crit = getCriteria();
				proxy.deleteEntry(prot.getnext(), crit);
				prot.sendData( rscRemoteProtocol.cmdOK );
			break;
		    case rscRemoteProtocol.CMDFIND:
				findEntry();
			break;
		}
	    }
	}
	catch(Exception ee)
	{
		e = ee;
		rs.logmsg("rscRemoteConnect/exception: " + e.toString());
	}
	// Only the error path reaches terminate here; quit and EOF already called it before breaking.
	if(e != null)
	    terminate(e);

	rs.logmsg("rscRemoteConnect exit");
    }

    /**
     * Send errors are ignored so that the connection is closed in every case; the error line goes
     * out before quit.
     */
    public void terminate(Exception e)
    {
	try {
	    if(e != null) {
		prot.sendData( "error: " + e.toString() );
	    }
	    prot.sendData( rscRemoteProtocol.cmdQuit );
	} catch(Exception ignore)
	{
	}
	conn.terminate();
    }

    public void getConfiguration() throws Exception
    {
	rs.logmsg("rscRemoteConnect/getConfiguration");
	// Attribute values overwrite earlier ones with the same name, so a second config merges into
	// the first.
	Entry e = prot.getnext();
	String slots [] = e.getAttributeNames();

	for(int k=0; k<slots.length; k++) {
		rs.logmsg("rscRemoteConnect: " + slots[k]);
		tm.put(slots[k], e.getString(slots[k]) );
	}

	/*  At this point we have the configuration for the connector
	 *  we will now load it and initialize the downstream
	 */
	TreeMap tropicsSucksConfig = new TreeMap();
	String connectorName = (String) tm.get("connectorType");

	tropicsSucksConfig.put("connectorType", connectorName );
	tropicsSucksConfig.put("connectorConfig", tm );

	rs.logmsg("rscRemoteConnect: Load connector " + connectorName);

	// create a temporary config object in order to get our job done
	rsConfiguration proxyConfig = new rsConfiguration(tm, rs, rsConfiguration.RC_CONNECTOR);

	// The connector named by connectorType is loaded from a configuration built directly from tm.
	proxy = systemFunctions.loadConnector(proxyConfig);

	rs.logmsg("rscRemoteConnect: initialize connector " + connectorName);
	// Passing null puts the loaded connector in its non-socket mode; for rscRemote that means
	// connecting onward as a client.
	proxy.initialize(null);
    }

    // rebuilds the criteria that rscRemote sends as numbered "name=value" strings
    rscSearchCriteria getCriteria() throws Exception
    {
	rscSearchCriteria crit = new rscSearchCriteria();
	Entry e = prot.getnext();
	String s;

	// Reads keys "0", "1", ... until the first missing one and splits each value at its first '=',
	// so "cn=a=b" gives name cn and value a=b. A value without '=' makes substring throw and ends
	// the session.
	for(int k=0; (s = e.getString(Integer.toString(k))) != null; k++) {
	    int i = s.indexOf('=');
	    crit.add(s.substring(0, i), 61, s.substring(i+1));
	}
	return crit;
    }

    // This fuction is called if remote client says "find"
    public void findEntry() throws Exception
    {
	// Replies with the one matching entry, or "." when the downstream finds none.
	Entry e = proxy.findEntry(getCriteria());
	if( e != null) {
	    prot.dumpEntry(e);
	} else {
	    prot.sendData( rscRemoteProtocol.cmdEnd );
	}
    }

    // This fuction is called if remote client says "getall"
    public void dumpData() throws Exception
    {
	Entry e;

	if( ! didselect ) {
	    proxy.selectEntries();
	    didselect = true;
	}
	// Each entry is followed by ok, and the stream ends with "." and a final ok.
	while( (e = proxy.getNextEntry()) != null) {
	    prot.dumpEntry(e);
	    prot.sendData( rscRemoteProtocol.cmdOK );
	}
	prot.sendData( rscRemoteProtocol.cmdEnd );
	prot.sendData( rscRemoteProtocol.cmdOK );
    }

    // This fuction is called if remote client says "getnext"
    public void getNext() throws Exception
    {
	if( ! didselect ) {
	    rs.logmsg("Call proxy.selectEntries()");
	    proxy.selectEntries();
	    didselect = true;
	}
	// One entry per request; "." tells the peer the result set is exhausted.
	Entry e = proxy.getNextEntry();
	if( e != null) {
	    prot.dumpEntry(e);
	} else {
	    prot.sendData( rscRemoteProtocol.cmdEnd );
	}
    }

    public String getVersion() {
	StringBuffer retval = new StringBuffer();
	    retval.append("$Revision: 1.4 $" + "\n");
	    retval.append("$Date: 2001/08/26 06:28:12 $");
	    return( retval.toString() );
    }
}
