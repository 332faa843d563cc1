package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.parser.rspParser;
import com.renrorel.rscSearchCriteria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class rscRemoteProtocol {
	private final String eol = "\r\n";

	// These are the commands used by this reference implementation
	// to exchange data with the directory server.
	//
	static final String cmdAdd =		"add";
	static final String cmdConfig =     	"config";
	static final String cmdModify =		"modify";
	static final String cmdDelete =		"delete";
	static final String cmdFind =		"find";
	static final String cmdGetNext =	"getnext";
	static final String cmdGetAll = 	"getall";
	static final String cmdEnd = 		".";
	static final String cmdEndConfig = 	"end";
	static final String cmdOK =		"ok";
	static final String cmdError = 		"err";
	static final String cmdQuit = 		"quit";
	static final String cmdExit = 		"exit";
	static final String cmdSelect = 	"select";
	static final String cmdHello = 		"hello";

	public static final int EOF =		0;
	public static final int CMDADD =	1;
	public static final int CMDCONFIG =	2;
	public static final int CMDMODIFY =	3;
	public static final int CMDDELETE =	4;
	public static final int CMDGETNEXT =	5;
	public static final int CMDGETALL = 	6;
	public static final int CMDEND = 	7;
	public static final int CMDENDCONFIG = 	8;
	public static final int CMDOK =		9;
	public static final int CMDERROR = 	10;
	public static final int CMDQUIT = 	11;
	public static final int CMDEXIT = 	12;
	public static final int CMDFIND =	13;
	public static final int CMDSELECT = 	14;
	public static final int CMDHELLO = 	15;

	static final String cmdAllCommands[] = {
			"",	// RSC EOF
			"add",
			"config",
			"modify",
			"delete",
			"getnext",
			"getall",
			".",
			"end",
			"ok",
			"err",
			"quit",
			"exit",
			"find",
			"select",
			"hello"};

	private Socket socket = null;
	public  BufferedReader in;
	public  BufferedWriter out;
	private rspParser parser;

	// For use by server - with already open socket
	public rscRemoteProtocol( Socket cs, String cryptoKey ) throws Exception
	{
		socket = cs;
		in = new BufferedReader( new InputStreamReader( socket.getInputStream()) );
		out= new BufferedWriter( new OutputStreamWriter(socket.getOutputStream()) );

		parser = (rspParser) rspParser.getClassInstance( "rspSimpleParser" );
		if( cryptoKey != null ) {
			parser.setParam( "crypt_key", cryptoKey);
		}
		parser.setInputStream( in );
		parser.setOutputStream( out );
	}

	// Open new connection based on server
	public rscRemoteProtocol( String sHost, int tPort, String cryptoKey ) throws Exception
	{
		socket = new Socket( sHost, tPort );

		in = new BufferedReader( new InputStreamReader( socket.getInputStream()) );
		out= new BufferedWriter( new OutputStreamWriter(socket.getOutputStream()) );

		parser = (rspParser) rspParser.getClassInstance( "rspSimpleParser" );
		if( cryptoKey != null ) {
			parser.setParam( "crypt_key", cryptoKey);
		}
		parser.setInputStream( in );
		parser.setOutputStream( out );
	}

	public Socket getSocket()
	{
		return this.socket;
	}

	public void useParser( rspParser newParser ) throws Exception
	{
		parser = newParser;		
	}

	public rspParser getParser()
	{
		return parser;
	}

	public void close() {
		if(socket != null) {
			in = null;
			out = null;
			try {
				socket.close();
			} catch(Exception e) {
			}
			socket = null;
		}
	}

	// this is only a wrapper around out.write
	public void sendCommand(String s) throws IOException
	{
		logmsg("RP >> " + s);
		out.write(s + eol);
		out.flush();
	}

	public void sendCommand(int cmdID) throws IOException {
		sendCommand( cmdAllCommands[cmdID] );
	}

	// Read from wire and compare to a set of known commands
	// return the numeric ID of the command
	public int getCommand() throws IOException
	{
		String cmd = in.readLine();
		if ( cmd == null ) {
			return( EOF );
		}
		for ( int k=0; k<cmdAllCommands.length; k++) {
			if( cmd.compareToIgnoreCase(cmdAllCommands[k]) == 0) {
				return( k );
			}
		}
		throw new IOException ( "Bad command '" + cmd + "'" );
	}

	public void sendData(String data) throws IOException
	{
		out.write(data + eol);
		out.flush();
	}

	public void sendData(int cmdID) throws IOException {
		sendData( cmdAllCommands[cmdID] );
	}

	// Read a line from the remote side and check it is the expected reply
	public boolean expect(int cmdID) throws IOException
	{
		return( expect( cmdAllCommands[cmdID] ) );
	}

	// Read a line from the remote side and check it is the expected reply
	public boolean expect( String eor) throws IOException
	{
		String data = in.readLine();

		if ( data != null) {
			if( data.compareToIgnoreCase(eor) == 0)
			{
				return true;
			} else {
				throw new IOException("Expected: " + eor + ", got " + data);
			}
		} else {
			throw new IOException("Expected: " + eor + ", got NULL value");
		}
	}

	// First half of a reverse search - send command, get answer
	public Entry readEntry() throws Exception
	{
		logmsg("RP readentry");
		this.sendCommand(rscRemoteProtocol.cmdGetNext);
		return this.getnext();
	}

	// Second half of a reverse search - get answer
	public Entry getnext() throws Exception
	{
		logmsg("RP parser.readEntry()");
		return parser.readEntry();
	}

	// First half of a forward serch - send command, response
	public void writeEntry( int cmdID, Entry e) throws Exception
	{
		this.sendCommand( cmdAllCommands[cmdID] );
		this.putnext( e );
	}

	public void writeEntry( String cmd, Entry e) throws Exception
	{
		this.sendCommand( cmd );
		this.putnext( e );
	}

	// Second half of a forward search - send response
	public void putnext( Entry e ) throws Exception
	{
		parser.writeEntry( e );
	}

	// Send data to remote side - the other end will sit and listen
	public void dumpEntry( Entry e ) throws Exception
	{
		this.parser.writeEntry(e);
	}

	public void writeSearch(rscSearchCriteria s) throws IOException
	{
	}

	public String commandName(int commandID)
	{
		return cmdAllCommands[commandID];
	}

	// Virtual function to trap logging messages from
	// inside this class and display them
	public void logmsg( String msg )
	{
		System.out.println(msg);
	}

	public String getVersion() {
		StringBuffer retval = new StringBuffer();
		retval.append("$Revision: 1.3 $" + "\n");
		retval.append("$Date: 2001/08/26 06:28:12 $");
		return( retval.toString() );
	}
}
