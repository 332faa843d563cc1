/*
 * Starts three listeners once for the whole class on free loopback ports: an HTTP switchboard that
 * echoes requests, one that asks for Basic authentication against a one-user B-tree store, and a
 * Web Service switchboard built from a quote WSDL. The tests talk to them with hand-written HTTP
 * over sockets and poll the logs under dir. Task getQuote sets a price only for symbol ABC, and
 * quoteClient calls the Web Service switchboard through WebServiceConnector. One test instead runs
 * its own single-use server to send a chunked reply.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.btree.DBFile;
import com.renrorel.connector.WebServiceConnector;
import com.renrorel.entry.Entry;
import com.renrorel.webService.soap.SOAPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP and Web Service switchboards behind the licence check on 127.0.0.1, and the
 * WebServiceConnector calling the Web Service switchboard.
 */
public class SwitchboardTest
{
	/**
	 * Set once in start and shared by every test.
	 */
	static int webPort, authPort, wsPort;
	static File dir, wsdl;
	static RS rs;

	static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		webPort = freePort();
		authPort = freePort();
		wsPort = freePort();
		String cfg = RSHarness.writeConfig("");
		dir = new File(cfg).getParentFile();
		// The WSDL is written into dir and built for wsPort.
		wsdl = WebServiceLibTest.quoteWsdl(dir, wsPort);
		// The store holds one user, "u", under the key "u".
		DBFile users = new DBFile(new File(dir, "users.dbx").getPath());
		Entry u = new Entry();
		u.setAttribute("username", "u");
		users.insert("u", u);
		users.close();
		// The web script replies "hello <method> <body>"; auth replies "hi <username>" from the
		// entry it authenticated; the ws script logs whether the task succeeded and its input
		// entry.
		Files.write(new File(cfg).toPath(), ("[listener:web] {\n  class=com.renrorel.switchboard.HTTPSwitchboard\n  Port=" + webPort
			+ "\n  script=event.setAttribute(\"http.body\", \"hello \" + event.getString(\"http.method\") + \" \" + event.getString(\"http.body\"));\n}\n"
			+ "[listener:auth] {\n  class=com.renrorel.switchboard.HTTPSwitchboard\n  Port=" + authPort
			+ "\n  AuthConnector=users\n  authrealm=Test\n  headersAsProperties=true\n"
			+ "  script=event.setProperty(\"http.body\", \"hi \" + event.getProperty(\"auth.entry\").getString(\"username\"));\n}\n"
			+ "[connector:users] {\n  connectorConfig {\n    inheritFrom=renrorel.btree\n    keyAttribute=username\n    filePath="
			+ new File(dir, "users.dbx").getPath() + "\n  }\n}\n"
			+ "[listener:ws] {\n  class=com.renrorel.switchboard.WebServiceSwitchboard\n  wsdlURL=" + wsdl.getPath() + "\n  tcpPort=" + wsPort
			+ "\n  script=task.logmsg(\"ok=\" + event.getProperty(\"event.successfulALExecution\") + \" in=\" + event.getProperty(\"event.inputEntry\"));\n}\n"
			+ "[task:getQuote] {\n  componentlist [\n  ]\n  components {\n  }\n"
			+ "  prolog=if (String(work.getString(\"symbol\")) == \"ABC\") work.setAttribute(\"price\", new java.lang.Double(12.5));\n}\n"
			+ "[task:quoteClient] {\n  componentlist [\n    q\n  ]\n  components {\n    q {\n      type=Lookup\n"
			+ "      connectorConfig {\n        connectorType=com.renrorel.connector.WebServiceConnector\n        wsdlURL=" + wsdl.getPath()
			+ "\n        wsOperation=getQuote\n      }\n    }\n  }\n}\n").getBytes("UTF-8"));
		rs = RSHarness.start(cfg);
		assertNotNull(rs.startEventTrigger("web", false));
		assertNotNull(rs.startEventTrigger("auth", false));
		assertNotNull(rs.startEventTrigger("ws", false));
		// Only ws is waited for here; connect retries until the other two listeners accept.
		waitFor("EH/ws.log", "Waiting for incoming calls on port " + wsPort);
	}

	/** Connects, retrying while the listener is not up yet. */
	static Socket connect(int port) throws Exception
	{
		// Up to 101 attempts 100 ms apart, about 10 seconds; only ConnectException is retried.
		for (int i = 0;; i++)
			try
			{
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(20000);
				return s;
			}
			catch (java.net.ConnectException e)
			{
				if (i == 100) throw e;
				Thread.sleep(100);
			}
	}

	/** Sends one request and reads one response (head and Content-Length body), or null at the end of input. */
	static String http(Socket s, String method, String extraHeaders, String body) throws Exception
	{
		// A null body sends neither Content-Length nor body bytes.
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
		s.getOutputStream().write((method + " /x HTTP/1.1\r\nHost: 127.0.0.1\r\n" + extraHeaders
			+ (body == null ? "" : "Content-Length: " + b.length + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
		s.getOutputStream().write(b);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time up to the blank line; ISO-8859-1 maps each byte to one char,
		// and an empty head means the peer closed before replying.
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) != -1)
			head.write(c);
		String h = head.toString("ISO-8859-1");
		if (h.length() == 0) return null;
		int i = h.indexOf("Content-Length: ");
		// 16 is the length of "Content-Length: "; the body is then read as exactly that many
		// bytes.
		int n = Integer.parseInt(h.substring(i + 16, h.indexOf("\r\n", i)));
		byte[] r = in.readNBytes(n);
		return h + new String(r, "UTF-8");
	}

	static String log(String name) throws Exception
	{
		// A missing log reads as "", so waitFor can poll before the file exists.
		File f = new File(dir, "logs/" + name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	static String waitFor(String name, String text) throws Exception
	{
		// Up to 200 polls 50 ms apart, about 10 seconds; the failure message shows the log.
		for (int i = 0; i < 200 && !log(name).contains(text); i++)
			Thread.sleep(50);
		assertTrue(log(name), log(name).contains(text));
		return log(name);
	}

	@Test
	public void httpGetPostKeepAlive() throws Exception
	{
		Socket s = connect(webPort);
		// No body was sent, so the echo contains "null".
		String r = http(s, "GET", "Connection: keep-alive\r\n", null);
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\nhello GET null"));
		// the same connection answers again
		r = http(s, "POST", "Content-Type: text/plain\r\n", "abc");
		assertTrue(r, r.contains("Content-Type: text/plain\r\n") && r.endsWith("\r\n\r\nhello POST abc"));
		// no keep-alive asked for: closed after the reply
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	@Test
	public void httpBasicAuthentication() throws Exception
	{
		Socket s = connect(authPort);
		// Without credentials the reply is a 401 with a challenge for realm Test; user x is
		// refused, and u, which is in the store, is let in.
		String r = http(s, "GET", "Connection: keep-alive\r\n", null);
		assertTrue(r, r.startsWith("HTTP/1.1 401 Unauthorized\r\n") && r.contains("WWW-Authenticate: Basic realm=\"Test\"\r\n"));
		r = http(s, "GET", "Authorization: Basic " + Base64.getEncoder().encodeToString("x:p".getBytes()) + "\r\n", null);
		assertTrue(r, r.startsWith("HTTP/1.1 401 "));
		r = http(s, "GET", "Authorization: Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()) + "\r\n", null);
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\nhi u"));
		s.close();
	}

	/**
	 * count keeps whatever type it is given, so an Integer matches the WSDL and a String does not.
	 */
	static String soap(String symbol, Object count) throws Exception
	{
		Entry args = new Entry();
		args.setAttribute("symbol", symbol);
		args.setAttribute("count", count);
		return SOAPUtils.createSOAPString("urn:Quote", Arrays.asList(WebServiceLibTest.ENC), "getQuote", args);
	}

	@Test
	public void webServiceSwitchboard() throws Exception
	{
		String r = http(connect(wsPort), "POST", "Content-Type: text/xml\r\n", soap("ABC", Integer.valueOf(3)));
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n"));
		assertTrue(r, r.contains("<price xsi:type=\"xsd:double\">12.5</price>") && r.contains(">ABC</symbol>"));
		// Only count and symbol reached the task, with count 3.
		String log = waitFor("EH/ws.log", "ok=true in=[count:3, symbol:ABC]");
		assertTrue(log, log.contains("Connection from /127.0.0.1"));
		// the handler logs Terminated after it has dispatched the event
		waitFor("EH/ws.log", "Terminated");
		assertTrue(log("AL/getQuote.log"), log("AL/getQuote.log").contains("prolog"));

		// count typed as a string
		r = http(connect(wsPort), "POST", "", soap("ABC", "3"));
		assertTrue(r, r.contains("<faultstring xmlns=\"\">SOAP request does not match WSDL.</faultstring>"));
		// the AssemblyLine leaves out price
		r = http(connect(wsPort), "POST", "", soap("NONE", Integer.valueOf(3)));
		assertTrue(r, r.contains("<faultstring xmlns=\"\">SOAP response does not match WSDL.</faultstring>"));
		r = http(connect(wsPort), "GET", "", null);
		assertTrue(r, r.contains("<faultstring xmlns=\"\">Invalid SOAP request</faultstring>"));
		waitFor("EH/ws.log", "ok=false in=null");
	}

	@Test
	public void webServiceConnectorLookup() throws Exception
	{
		Entry work = new Entry();
		work.setAttribute("symbol", "ABC");
		work.setAttribute("count", Integer.valueOf(7));
		// extra is not a WSDL input part, so it is not sent.
		work.setAttribute("extra", "not sent");
		rscTask t = rs.startAL("quoteClient", work);
		t.join(20000);
		assertEquals(Double.valueOf(12.5), t.getResult().getObject("price"));
		// the switchboard got only the WSDL input parts
		waitFor("EH/ws.log", "ok=true in=[count:7, symbol:ABC]");

		// Without count the connector refuses the call and logs why.
		work = new Entry();
		work.setAttribute("symbol", "ABC");
		t = rs.startAL("quoteClient", work);
		t.join(20000);
		waitFor("AL/quoteClient.log", "Work Entry Attributes do not match WSDL operation input parameters.");

		// Used directly, the connector lists the WSDL's operation and reports each part's
		// direction and Java type.
		WebServiceConnector c = new WebServiceConnector();
		c.setParam("wsdlURL", wsdl.getPath());
		c.setParam("wsOperation", "getQuote");
		c.initialize(null);
		assertEquals(Arrays.asList("getQuote"), c.getWebServiceOperations());
		Vector schema = (Vector) c.querySchema(null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < schema.size(); i++)
			sb.append(((Entry) schema.get(i)).getString("name")).append('=').append(((Entry) schema.get(i)).getString("syntax")).append(';');
		assertEquals("count=[in] java.lang.Integer;symbol=[in, out] java.lang.String;price=[out] java.lang.Double;", sb.toString());
	}

	@Test
	public void webServiceConnectorChunkedReply() throws Exception
	{
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Entry out = new Entry();
		out.setAttribute("price", Double.valueOf(1.5));
		// Ä takes two bytes in UTF-8, so the symbol is 3 chars but 4 bytes, and the chunk size
		// must count bytes.
		out.setAttribute("symbol", "\u00c4BC");
		final byte[] b = SOAPUtils.createSOAPString("urn:Quote", Arrays.asList(WebServiceLibTest.ENC), "getQuoteResponse", out).getBytes("UTF-8");
		// answers one request in one chunk, with no Content-Length
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = ss.accept();
					String h = "";
					// Reads the request head and then its whole body before replying.
					while (!h.endsWith("\r\n\r\n"))
						h += (char) s.getInputStream().read();
					int i = h.toLowerCase().indexOf("content-length: ");
					s.getInputStream().readNBytes(Integer.parseInt(h.substring(i + 16, h.indexOf("\r\n", i))));
					// The chunk size is b.length in hex, followed by the bytes, CRLF, the last
					// chunk "0" and the closing CRLF.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ Integer.toHexString(b.length) + "\r\n").getBytes("ISO-8859-1"));
					s.getOutputStream().write(b);
					s.getOutputStream().write("\r\n0\r\n\r\n".getBytes("ISO-8859-1"));
					s.close();
					ss.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		WebServiceConnector c = new WebServiceConnector();
		// A WSDL pointing at this server's port, written to a fresh directory.
		c.setParam("wsdlURL", WebServiceLibTest.quoteWsdl(Files.createTempDirectory("wsc").toFile(), ss.getLocalPort()).getPath());
		c.setParam("wsOperation", "getQuote");
		c.initialize(null);
		// The current entry carries symbol and count for the lookup, with no task involved.
		rscSearchCriteria crit = new rscSearchCriteria();
		Entry work = new Entry();
		work.setAttribute("symbol", "ABC");
		work.setAttribute("count", Integer.valueOf(3));
		crit.setCurrentEntry(work);
		Entry r = c.findEntry(crit);
		assertEquals(Double.valueOf(1.5), r.getObject("price"));
		// Ä survives, so the chunked reply was decoded as UTF-8.
		assertEquals("\u00c4BC", r.getString("symbol"));
	}
}
