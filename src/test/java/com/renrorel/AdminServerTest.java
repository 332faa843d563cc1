/*
 * Starts one admin server in-process for all tests, over a harness loaded from the CFG text, and
 * talks HTTP to it on 127.0.0.1. http sends a request with optional Basic credentials and body,
 * and leaves the status and content type in the static fields code and type. raw writes a request
 * by hand and returns the reply with its headers. until polls a condition. The tests share the
 * server, the configuration file and the logs folder, so each one undoes what it adds. Only
 * operatorExit uses a child JVM started through main, because its exit command ends the process.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.config.rsXmlConfig;
import com.renrorel.trigger.rstBaseClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin server behind the licence check: every request type over HTTP on 127.0.0.1. */
public class AdminServerTest
{
	/**
	 * Defines one AssemblyLine t1 whose prolog only logs, one MemoryConnector C1 described as
	 * memory, and one EventHandler L1 of class Waiter.
	 */
	static final String CFG = "[task:t1] {\n  componentlist []\n  prolog=task.logmsg(\"hi\");\n}\n"
		+ "[connector:C1] {\n  connectorConfig {\n    connectorType=com.renrorel.MemoryConnector\n"
		+ "    meta.description=memory\n  }\n}\n"
		+ "[listener:L1] {\n  class=com.renrorel.AdminServerTest$Waiter\n}\n";
	/**
	 * The Basic credentials admin:pass, which the server accepts unless com.renrorel.adminPassword
	 * is set.
	 */
	static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:pass".getBytes());
	static String cfg;
	/**
	 * Every http call sets code and type, and each test reads them right after its call.
	 */
	static int port, code;
	static String type;

	/** An EventHandler that waits until it is interrupted. */
	public static class Waiter extends rstBaseClass
	{
		public String getVersion() { return "test"; }
		/**
		 * The interrupt that stops the handler cuts the sleep short, so the thread ends; running()
		 * counts these threads.
		 */
		public void run() { try { Thread.sleep(60000); } catch (InterruptedException e) {} }
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		cfg = RSHarness.writeConfig(CFG);
		port = freePort();
		// A daemon thread, so the server doesn't keep the test JVM alive.
		adminServer as = new adminServer(RSHarness.start(cfg), String.valueOf(port));
		as.setDaemon(true);
		as.start();
		// filesAndLogs renames this folder and writes into it.
		new File("logs").mkdirs();
		waitFor(port);
	}

	/** Child JVM: the harness and an admin server on port args[1], for at most a minute. */
	public static void main(String[] args) throws Exception
	{
		// The server keeps the child alive until the exit command; otherwise the sleep ends and
		// System.exit(0) stops it.
		new adminServer(RSHarness.start(args[0]), args[1]).start();
		Thread.sleep(60000);
		System.exit(0);
	}

	static int freePort() throws Exception
	{
		// Port 0 asks the system for a free port; the socket is closed so the server can bind that
		// port.
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	static void waitFor(int p) throws Exception
	{
		// Tries up to about 300 times, 100 ms apart (roughly 30 seconds), then throws the last
		// connection failure.
		for (int i = 0; ; i++)
			try { new Socket("127.0.0.1", p).close(); return; }
			catch (Exception e) { if (i > 300) throw e; Thread.sleep(100); }
	}

	static String http(int p, String method, String path, String auth, String body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + p + path).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(20000);
		if (auth != null)
			c.setRequestProperty("Authorization", auth);
		if (body != null)
		{
			c.setDoOutput(true);
			OutputStream o = c.getOutputStream();
			o.write(body.getBytes("UTF-8"));
			o.close();
		}
		code = c.getResponseCode();
		type = c.getContentType();
		// Replies of 400 and above carry their body on the error stream; a missing body gives an
		// empty string.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
	}

	/** The whole reply, headers included. */
	static String raw(String path) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(20000);
		// No Host header is sent; readAllBytes below returns only when the server closes the
		// connection, or fails when the 20 s read timeout runs out.
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nAuthorization: " + ADMIN + "\r\n\r\n").getBytes());
		String r = new String(s.getInputStream().readAllBytes(), "UTF-8");
		s.close();
		return r;
	}

	static String get(String path) throws Exception
	{
		return http(port, "GET", path, ADMIN, null);
	}

	/** A condition that until() waits for. */
	static abstract class Condition
	{
		abstract boolean holds();
	}

	static void until(String what, Condition done) throws Exception
	{
		// Checks at most 200 times, 100 ms apart (about 20 seconds), before the assertion fails
		// with the message what.
		for (int i = 0; !done.holds(); i++)
		{
			assertTrue(what, i < 200);
			Thread.sleep(100);
		}
	}

	@Test
	public void credentialsAreRequired() throws Exception
	{
		http(port, "GET", "/", null, null);
		assertEquals(401, code);
		http(port, "GET", "/", "Basic " + Base64.getEncoder().encodeToString("admin:nope".getBytes()), null);
		assertEquals(401, code);
		// Setting the property changes the expected password at once: admin:pass is refused and
		// admin:other accepted; clearing it in finally restores admin:pass for the other tests.
		System.setProperty("com.renrorel.adminPassword", "other");
		try
		{
			http(port, "GET", "/", ADMIN, null);
			assertEquals(401, code);
			http(port, "GET", "/", "Basic " + Base64.getEncoder().encodeToString("admin:other".getBytes()), null);
			assertEquals(200, code);
		}
		finally
		{
			System.clearProperty("com.renrorel.adminPassword");
		}
	}

	@Test
	public void startAssemblyLinesAndEventHandlers() throws Exception
	{
		// The query form answers with an empty body while t1 runs on its own, so the test waits
		// until t1 records its %%LASTEXIT%% entry.
		assertEquals("", get("/?startal=t1"));
		assertEquals(200, code);
		until("t1 ends", new Condition() { boolean holds() { return RS.gFileConfig.getTask("t1").get("%%LASTEXIT%%") != null; } });
		// The AssemblyLine log is written under logs/AL, beside the configuration file.
		String log = new String(Files.readAllBytes(new File(new File(cfg).getParent(), "logs/AL/t1.log").toPath()));
		assertTrue(log, log.contains("BEGIN: prolog") && log.contains("END: prolog"));
		assertEquals("<html>AssemblyLine <b>t1</b> Started</html>", get("/startal/t1"));
		String jobs = get("/xsl/all_jobs.xml");
		// The job list shows a row for t1 with a start link.
		assertTrue(jobs, jobs.matches("(?s).*<td>AssemblyLine</td><td>t1</td><td></td><td>\\w+</td><td>[^<]+</td>.*") && jobs.contains("start</a> <a"));

		assertEquals("", get("/?starteh=L1"));
		assertEquals("<html>EventHandler <b>L1</b> Started</html>", get("/starteh/L1"));
		// The name is decoded from R%26D to R&D and escaped in the reply's HTML.
		assertEquals("<html>EventHandler <b>R&amp;D</b> Started</html>", get("/starteh/R%26D"));
		// L1 was started twice, once by query and once by path, so two Waiter threads named L1
		// run; the stop request ends both.
		until("L1 runs", new Condition() { boolean holds() { return running("L1") == 2; } });
		assertEquals("<html>Stop EventHandler <b>OK</b></html>", get("/stopeh/L1"));
		until("L1 stops", new Condition() { boolean holds() { return running("L1") == 0; } });
	}

	static int running(String name)
	{
		// Counts the live Waiter threads with this name in a snapshot of all threads.
		int n = 0;
		Object[] all = Thread.getAllStackTraces().keySet().toArray();
		for (int i = 0; i < all.length; i++)
			if (((Thread) all[i]).getName().equals(name) && all[i] instanceof Waiter && ((Thread) all[i]).isAlive())
				n++;
		return n;
	}

	@Test
	public void testListAndStatus() throws Exception
	{
		// With reset(2) the reply holds the entry with uid 1 and cn A; after reset(0) the test
		// fails with a NullPointerException that comes back as a 404.
		MemoryConnector.reset(2);
		String e = get("/?test=C1");
		assertEquals("text/xml", type);
		assertTrue(e, e.contains("<RenroRelEntry><attribute name=\"uid\"><value><![CDATA[1]]></value></attribute>"
			+ "<attribute name=\"cn\"><value><![CDATA[A]]></value></attribute></RenroRelEntry>"));
		MemoryConnector.reset(0);
		assertTrue(get("/?test=C1").startsWith("testConnector: java.lang.NullPointerException"));
		assertEquals(404, code);

		// Each of these eight list types answers 200 with a MIConfiguration document; an unknown
		// type gets 404.
		String[] types = { "assemblyLine", "connector", "portlistener", "scripts", "properties", "libraries", "parser", "forms" };
		for (int i = 0; i < types.length; i++)
		{
			String l = get("/?list=" + types[i]);
			assertTrue(types[i] + ": " + l, code == 200 && l.contains("<MIConfiguration"));
		}
		assertTrue(get("/?list=connector").contains("<connector description=\"memory\" name=\"C1\"/>"));
		assertTrue(get("/?list=assemblyLine").contains("<assemblyLine name=\"t1\"/>"));
		get("/?list=nosuch");
		assertEquals(404, code);

		// threads that end while the server counts them leave empty slots
		Thread churn = new Thread() { public void run() { while (!Thread.interrupted()) new Thread().start(); } };
		// churn keeps starting threads that end at once, so the set of threads changes during the
		// 20 status requests; every reply must still start as an XML document.
		churn.start();
		try
		{
			for (int i = 0; i < 20; i++)
				assertTrue(get("/?status").startsWith("<?xml"));
		}
		finally
		{
			// Interrupting churn ends its loop; the threads it has already started end by
			// themselves.
			churn.interrupt();
		}
		String s = get("/?status");
		assertEquals("text/xml", type);
		// The server lists itself among the status entries.
		assertTrue(s, s.contains("<name>Metamerge Admin Server</name><class>com.renrorel.adminServer</class><type>AdminServer</type>"));
		s = get("/xsl/status.xml");
		assertTrue(s, s.contains("<td>Metamerge Admin Server</td><td>com.renrorel.adminServer</td><td>AdminServer</td><td>alive</td>"));
	}

	@Test
	public void configReadAndWritten() throws Exception
	{
		String all = get("/config");
		assertEquals("text/xml", type);
		assertTrue(all, all.contains("<section name=\"connector\">") && all.contains("<section name=\"task\">"));
		assertTrue(get("/config/task").contains("<map name=\"t1\">"));
		// This is t1 as XML; it is posted back below with hi replaced.
		String t1 = get("/config/task/t1");
		assertTrue(t1, t1.contains("<section name=\"task\"><map name=\"t1\"><list name=\"componentlist\"/>"
			+ "<value name=\"prolog\">task.logmsg(\"hi\");</value></map></section>"));
		String html = get("/xsl/assemblyline.xml?al=t1");
		assertTrue(html, html.contains("<h3>AssemblyLine t1</h3>") && html.contains("<li>prolog: task.logmsg(\"hi\");</li>"));

		// non-ASCII text: Content-Length and the posted body are counted in UTF-8 bytes
		assertEquals("Configuration data saved OK", http(port, "POST", "/config", ADMIN, t1.replace("hi", "Zoë café")));
		// Reloading the file shows the text reached disk intact, and comparing both serialized
		// configurations shows the saved file matches the live one.
		fileConfig back = new fileConfig(cfg);
		back.loadConfig();
		assertEquals("task.logmsg(\"Zoë café\");", back.getTask("t1").get("prolog"));
		assertEquals(xml(RS.gFileConfig), xml(back));
		all = get("/config");
		// The reply ends with the closing tag, so the longer UTF-8 body is not cut short.
		assertTrue(all, all.contains("Zoë café") && all.trim().endsWith("</MIConfiguration>"));
		// A body that isn't a configuration is refused with the exception text and a 404.
		assertTrue(http(port, "POST", "/config", ADMIN, "<nonsense/>").startsWith("java.lang.Exception: rsXmlConfig"));
		assertEquals(404, code);
	}

	static String xml(fileConfig f) throws Exception
	{
		StringWriter w = new StringWriter();
		// Serializes f through rsXmlConfig so that two configurations can be compared as strings.
		new rsXmlConfig(f, "").saveData(w);
		return w.toString();
	}

	@Test
	public void scriptPages() throws Exception
	{
		File bin = new File("webgui/bin");
		// made records whether this test created the folder, so the folder is removed afterwards
		// only in that case.
		boolean made = bin.mkdirs();
		File p = new File(bin, "p.htm"), s = new File(bin, "s.js");
		try
		{
			Files.write(p.toPath(), "<b>\n<?renrorel\nout.println(\"x=\" + query.get(\"x\") + \" y=\" + query.get(\"y\"));\n?>\n</b>\n".getBytes());
			Files.write(s.toPath(), "request.contentType=\"text/plain\";\nout.print(\"plain \" + query.get(\"z\"));\n".getBytes());
			// The script block and the line break after it are replaced by the println output,
			// giving <b>, then the line x=42 y=1, then </b>.
			assertEquals("<b>\nx=42 y=1\n</b>\n", get("/bin/p.htm?x=42&y=1"));
			assertEquals("text/html", type);
			// A .js page is all script; setting request.contentType there changes the reply's type
			// to text/plain.
			assertEquals("plain 7", get("/bin/s.js?z=7"));
			assertEquals("text/plain", type);
		}
		finally
		{
			p.delete();
			s.delete();
			if (made)
				bin.delete();
		}
	}

	@Test
	public void filesAndLogs() throws Exception
	{
		// The root path serves webgui/index.htm unchanged.
		assertEquals(new String(Files.readAllBytes(new File("webgui/index.htm").toPath())), get("/"));
		assertEquals("text/html", type);
		// Paths that climb out of the web folder get 404, the same as a missing file.
		String[] bad = { "/../pom.xml", "/bin/../../pom.xml", "/nosuch.htm" };
		for (int i = 0; i < bad.length; i++)
			assertTrue(bad[i], raw(bad[i]).startsWith("HTTP/1.1 404 "));
		// a missing name with a line break in it: still one status line, then the reply's own headers
		String reply = raw("/no%0D%0Asuch.htm");
		// The reply's first line break comes right before Content-Length, so the encoded CR LF in
		// the name never reached the status line.
		assertTrue(reply, reply.startsWith("HTTP/1.1 404 ") && reply.indexOf("\r\n") == reply.indexOf("\r\nContent-Length: 16\r\n\r\n"));

		// no logs folder: an empty list
		File logs = new File("logs"), away = new File("logs.away");
		// Moving logs away checks that the list page copes with no folder; the finally block puts
		// it back.
		assertTrue(logs.renameTo(away));
		try
		{
			assertTrue(get("/xsl/logfiles.xml").contains("<h3>Log files</h3>"));
		}
		finally
		{
			away.renameTo(logs);
		}

		File x = new File("logs/x.log");
		// "line <one>" plus the newline is 11 bytes, the size that both the list and the page
		// report.
		Files.write(x.toPath(), "line <one>\n".getBytes());
		try
		{
			String list = get("/xsl/logfiles.xml");
			assertTrue(list, list.contains("<a href=\"/logs/x.log\">x.log</a></td><td>11</td>"));
			String page = raw("/logs/x.log");
			// The reply has only one status line, its first header is text/html, and the log text
			// is escaped inside pre.
			assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n") && page.indexOf("HTTP/", 1) < 0);
			assertTrue(page, page.contains("<h3>x.log (11 bytes, ") && page.contains("<pre>line &lt;one&gt;\n</pre>"));
		}
		finally
		{
			x.delete();
		}
	}

	@Test
	public void operatorExit() throws Exception
	{
		int p = freePort();
		// A child JVM on the same class path runs main with the configuration and a new port,
		// because the exit command ends the whole process.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), AdminServerTest.class.getName(), cfg, String.valueOf(p))
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			waitFor(p);
			assertEquals("<html>Server is exiting ...</html>", http(p, "GET", "/operator?command=exit", ADMIN, null));
			assertTrue(child.waitFor(30, TimeUnit.SECONDS));
			// Exit value 1 comes from the exit command; main's own timeout would exit with 0.
			assertEquals(1, child.exitValue());
		}
		finally
		{
			// destroy ends the child if the exit command did not.
			child.destroy();
		}
	}
}
