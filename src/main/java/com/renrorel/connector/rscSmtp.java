package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.util.EMail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The receiving (server) side of one SMTP connection.
 * <p>
 * initialize() takes the accepted Socket. Each getNextEntry() goes on with the SMTP dialogue:
 * the first call sends the greeting; HELO/EHLO, MAIL, RCPT, NOOP and RSET are answered
 * "250 OK"; DATA reads the message up to the "." line and answers "250 OK". The text of the
 * message (its content when that is a String, else its first text/* part) is given to the
 * parser (initParser(text, null)), and the parser's entries are returned one by one; when
 * they are used up the dialogue goes on. QUIT (answered "221 Bye") or the end of the input
 * ends the entries (null). Other commands are answered "500 Unknown command".
 * <p>
 * The parser is set by setParser() (eventFunctions.smtpTrigger sets an rspCSVParser), or
 * loaded from the connector's "parser" parameter.
 */
public class rscSmtp extends rscConnector {

	private static final String EOL = "\r\n";
	private static final String CHARSET = "ISO-8859-1";

	private Socket mySocket = null;
	private BufferedReader myIn = null;
	private BufferedWriter myOut = null;
	private boolean greeted = false;	// "220 ... ready" sent
	private boolean byeSent = false;	// "221 Bye" sent
	private boolean inMessage = false;	// the parser holds the text of a message

	public rscSmtp() {
		setName("rscSmtp");
	}

	/**
	 * Keeps the accepted socket.
	 */
	public void initialize(Object o) throws Exception {
		if (!(o instanceof Socket)) {
			throw new Exception("rscSmtp needs the accepted Socket to initialize, got " + o);
		}
		mySocket = (Socket) o;
		myIn = new BufferedReader(new InputStreamReader(mySocket.getInputStream(), CHARSET));
		myOut = new BufferedWriter(new OutputStreamWriter(mySocket.getOutputStream(), CHARSET));
		greeted = false;
		byeSent = false;
		inMessage = false;
	}

	public void selectEntries() throws Exception {
	}

	public Entry getNextEntry() throws Exception {
		if (myIn == null) throw new Exception("rscSmtp is not initialized (or terminated)");

		// entries left in the message read last
		if (inMessage) {
			Entry e = getParser().readEntry();
			if (e != null) return e;
			inMessage = false;
		}

		if (!greeted) {
			greeted = true;
			reply("220 " + localHostName() + " SMTP ready");
		}

		String line;
		while ((line = myIn.readLine()) != null) {
			debug("<< " + line);
			String cmd = line.trim();
			int sp = cmd.indexOf(' ');
			if (sp >= 0) cmd = cmd.substring(0, sp);
			cmd = cmd.toUpperCase();

			if (cmd.equals("HELO") || cmd.equals("EHLO") || cmd.equals("MAIL") || cmd.equals("RCPT")
					|| cmd.equals("NOOP") || cmd.equals("RSET")) {
				reply("250 OK");
			} else if (cmd.equals("QUIT")) {
				reply("221 Bye");
				byeSent = true;
				return null;
			} else if (cmd.equals("DATA")) {
				reply("354 End data with <CRLF>.<CRLF>");
				byte[] message = readData();
				if (message == null) return null;	// input ended inside DATA
				reply("250 OK");
				String text = getText(message);
				if (text == null) {
					logmsg("Message without text part ignored");
					continue;
				}
				initParser(text, null);
				inMessage = true;
				Entry e = getParser().readEntry();
				if (e != null) return e;
				inMessage = false;
				debug("Message without entries");
			} else {
				reply("500 Unknown command");
			}
		}
		return null;	// end of input
	}

	/** Reads the message lines up to "." (a leading ".." becomes "."); null at the end of input. */
	private byte[] readData() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String line;
		while ((line = myIn.readLine()) != null) {
			if (line.equals(".")) return bytes.toByteArray();
			if (line.startsWith("..")) line = line.substring(1);
			bytes.write((line + EOL).getBytes(CHARSET));
		}
		return null;
	}

	/**
	 * The text of a message: its content when that is a String, else the content of its first
	 * text/* part; null when there is none.
	 */
	private String getText(byte[] message) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()),
				new ByteArrayInputStream(message));
		EMail mail = new EMail(msg);
		for (int i = 0; i < mail.getBodyPartCount(); i++) {
			BodyPart part = mail.getBodyPart(i);
			if (part == null) {
				// a single-part message: the message itself
				Object content = msg.getContent();
				if (content instanceof String) return (String) content;
				return null;
			}
			if (part.isMimeType("text/*")) {
				Object content = part.getContent();
				if (content instanceof String) return (String) content;
			}
		}
		return null;
	}

	private void reply(String s) throws IOException {
		debug(">> " + s);
		myOut.write(s + EOL);
		myOut.flush();
	}

	private String localHostName() {
		try {
			return mySocket.getLocalAddress().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/**
	 * Sends "221 Bye" unless already sent, closes the socket and the parser.
	 */
	public void terminate() {
		if (mySocket != null) {
			if (!byeSent && myOut != null) {
				try {
					reply("221 Bye");
				} catch (Exception e) {
				}
				byeSent = true;
			}
			try {
				mySocket.close();
			} catch (Exception e) {
			}
			mySocket = null;
			myIn = null;
			myOut = null;
		}
		super.terminate();
	}

	public String getVersion() {
		return "rscSmtp 1.0";
	}
}
