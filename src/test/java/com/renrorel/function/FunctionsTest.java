/*
 * Exercises the function package: GSM07_05 phone-book parsing and quoting, MyCP850 conversion from
 * chars to bytes, httpFunctions.parseRequest over a real loopback socket, nho_mail mapping names
 * to mail addresses, and systemFunctions services that need a started RS. The request helper
 * writes a raw request from a client socket, shuts its output so the parser sees end of stream,
 * and hands the accepted server-side socket to parseRequest. httpFunctions reports failure by
 * returning null and keeping the exception in lastError. systemServices starts RS from a config
 * with a BTree connector, a user-function library and a rotatelogs property, then loads
 * connectors, criteria and script functions, rotates a log and splits a string.
 */
package com.renrorel.function;

import static org.junit.Assert.*;

import com.renrorel.MemoryConnector;
import com.renrorel.RS;
import com.renrorel.RSHarness;
import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.BTree;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

import sun.io.ConversionBufferFullException;

/** The script function library: GSM phone book, CP850, HTTP requests, mail names, systemFunctions. */
public class FunctionsTest
{
	@Test
	public void gsmPhoneBook() throws Exception
	{
		GSM07_05 g = new GSM07_05();
		// The fields after "+CPBR:" are read in order as index, number, type and name.
		Entry e = g.parseEntry("+CPBR: 1,\"123\",129,\"Home\"");
		assertEquals("[1, 123, 129, Home]", Arrays.toString(new String[] { e.getString("index"),
			e.getString("number"), e.getString("type"), e.getString("name") }));
		// quote wraps the text in double quotes and turns the character ø into a form feed;
		// unquote reverses both, and text without quotes comes back unchanged.
		assertEquals("\"a\fb\"", g.quote("a\u00f8b"));
		assertEquals("a\u00f8b", g.unquote(g.quote("a\u00f8b")));
		assertEquals("ab", g.unquote("ab"));
	}

	@Test
	public void cp850Conversion() throws Exception
	{
		MyCP850 c = new MyCP850();
		char[] in = { 'x', '\uE041', '\uE0FF' };
		byte[] out = new byte[2];
		assertEquals(2, c.convert(in, 0, 3, out, 0, 2));
		assertArrayEquals(new byte[] { 0x41, (byte) 0xFF }, out);
		assertFalse(c.canConvert('x'));
		try
		{
			// The same input needs two bytes, so an output room of one must throw
			// ConversionBufferFullException.
			c.convert(in, 0, 3, out, 0, 1);
			fail("full buffer not reported");
		}
		catch (ConversionBufferFullException e)
		{
		}
	}

	/** Sends raw over loopback and parses what arrives. */
	private static httpFunctions.httpRequest request(httpFunctions f, String raw) throws Exception
	{
		// The client can connect before accept because the connection waits in the backlog of one.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
		OutputStream o = client.getOutputStream();
		o.write(raw.getBytes("ISO-8859-1"));
		// Shutting output gives the server side end of stream after the raw bytes.
		client.shutdownOutput();
		Socket s = ss.accept();
		ss.close();
		// For empty input the server-side socket is closed before parsing, so parseRequest fails.
		if (raw.length() == 0)
			s.close();
		return f.parseRequest(s);
	}

	@Test
	public void httpRequests() throws Exception
	{
		httpFunctions f = new httpFunctions();
		// The lower-case method comes back upper-cased, and the query string and the form-encoded
		// body both land in parameters, with %20 decoded to a space.
		httpFunctions.httpRequest r = request(f, "post /a?x=1 HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: 7\r\n\r\ny=a%20b");
		assertEquals("POST", r.method);
		assertEquals("/a", r.path);
		assertEquals("1", r.parameters.get("x"));
		assertEquals("a b", r.parameters.get("y"));
		assertEquals("", r.parameters.get("HTTP/1.1"));
		assertEquals("7", r.headers.get("Content-Length"));

		// the body is capped at Content-Length
		r = request(f, "GET /g?x=a+b&y HTTP/1.1\r\nContent-Length: 3\r\n\r\nabcdef");
		assertEquals("a b", r.parameters.get("x"));
		assertEquals("", r.parameters.get("y"));
		assertEquals("abc", r.dataStream.readLine());
		assertNull(r.dataStream.readLine());

		r = request(f, "GET /b HTTP/1.0\r\nHost: h\r\n\r\n");
		assertTrue(r.headers.isEmpty());
		// Without Content-Length no dataStream is created.
		assertNull(r.dataStream);

		assertNull(request(f, ""));
		assertNotNull(f.lastError);
		// %G1 is not a hex escape, so decoding fails with NumberFormatException.
		assertNull(request(f, "GET /c?z=%G1 HTTP/1.1\r\n\r\n"));
		assertTrue(f.lastError instanceof NumberFormatException);

		assertNull(f.openURL("bad"));
		assertTrue(f.lastError instanceof java.net.MalformedURLException);
	}

	@Test
	public void mailNames() throws Exception
	{
		rscFunction fn = new rscFunction();
		// "John Smith" becomes a lower-case dotted address in the mail.example domain, and the
		// SMTP: prefix is stripped and the rest lower-cased; the list goes to fn.result and
		// RET_ARRAYLIST tells the caller where to find it.
		fn.values = new ArrayList(Arrays.asList(new String[] { "John Smith", "SMTP:A@B.C" }));
		assertEquals(rscFunction.RET_ARRAYLIST, new nho_functions().nho_mail(fn));
		assertEquals(Arrays.asList(new String[] { "john.smith@mail.example", "a@b.c" }), fn.result);
	}

	@Test
	public void systemServices() throws Exception
	{
		String cfg = RSHarness.writeConfig("[connector:bt] {\n  connectorConfig {\n    connectorType=BTree\n  }\n}\n"
			+ "[library:userFunctions] {\n  gsm=com.renrorel.function.GSM07_05\n}\n"
			+ "[property:java] {\n  com.renrorel.rotatelogs=2\n}\n");
		RS rs = RSHarness.start(cfg);

		// Loading by name returns the BTree configured under [connector:bt], carrying that name.
		rscConnectorInterface c = systemFunctions.loadConnector("bt");
		assertTrue(c instanceof BTree);
		assertEquals("bt", c.getName());
		TreeMap m = new TreeMap();
		m.put("class", "com.renrorel.MemoryConnector");
		m.put("fail", "true");
		rsConfiguration parent = new rsConfiguration();
		// Loading from a configuration map passes the other keys on as parameters and sets the RS
		// instance the configuration was made with.
		MemoryConnector mc = (MemoryConnector) systemFunctions.loadConnector(new rsConfiguration(m, rs, 1), parent);
		assertEquals("true", mc.getParam("fail"));
		assertSame(rs, mc.getRSInterface());
		m.put("class", "SharedConnector");
		// The class name SharedConnector gives null instead of a connector.
		assertNull(systemFunctions.loadConnector(new rsConfiguration(m, rs, 1)));

		// A criterion is name:type|description; without the description part, parsing throws
		// NoSuchElementException.
		assertNotNull(systemFunctions.loadCriteria(new Vector(Arrays.asList(new String[] { "age:i|Age" }))));
		try
		{
			systemFunctions.loadCriteria(new Vector(Arrays.asList(new String[] { "age:i" })));
			fail("criteria without description accepted");
		}
		catch (java.util.NoSuchElementException e)
		{
		}

		scriptEngine se = new scriptEngine(null);
		// Declaring user functions exposes the [library:userFunctions] entry gsm to scripts, so
		// gsm.quote runs GSM07_05.quote.
		se.declareUserFunctions();
		assertEquals("\"x\"", String.valueOf(se.eval("gsm.quote('x')")));

		String log = new File(new File(cfg).getParentFile(), "log").getPath();
		String[] names = { log, log + ".1", log + ".2" };
		for (int i = 0; i < names.length; i++)
		{
			FileWriter w = new FileWriter(names[i]);
			w.write(names[i]);
			w.close();
		}
		// With rotatelogs=2 the files shift one step: log becomes log.1 and log.1 becomes log.2,
		// so log itself is gone and each backup holds its former name.
		systemFunctions.rotatelog(rs, log);
		assertFalse(new File(log).exists());
		assertEquals(log, new String(Files.readAllBytes(new File(log + ".1").toPath())));
		assertEquals(log + ".1", new String(Files.readAllBytes(new File(log + ".2").toPath())));

		// Empty tokens between adjacent separators are dropped.
		assertEquals(Arrays.asList(new String[] { "a", "b" }), systemFunctions.split("a,,b", ","));
	}
}
