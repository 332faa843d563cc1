/*
 * Starts event-trigger listeners from a generated configuration and checks their behaviour through
 * log files and live thread names. The helpers pick a free loopback port, poll a log until it
 * holds the expected text, find a listener's EH log beside the config file, find and stop a
 * listener thread by its name, and render one listener block. The first test sends a mail over
 * SMTP and expects the configured tasklist to run on the message body. The second makes the
 * connector fail on every connection and expects the listener to keep accepting and to leave a
 * last exit once it is stopped.
 */
package com.renrorel;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The TCP Port Listener (rstTrigger): SMTP intake into a tasklist, a failing event function. */
public class TriggerTest
{
	/**
	 * Binding port 0 makes the OS pick an ephemeral port; the socket is closed again so the
	 * listener under test can bind that number itself.
	 */
	static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** Waits up to 10 s until the file holds the text; returns its content. */
	static String waitFor(File f, String text) throws Exception
	{
		String s = "";
		// Polls every 50 ms for at most 200 rounds, which gives the 10 s limit; a file that
		// doesn't exist yet reads as empty, so the loop keeps waiting instead of throwing.
		for (int i = 0; i < 200 && !s.contains(text); i++)
		{
			Thread.sleep(50);
			s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		}
		// The message carries the last content read, so a timeout shows what the log did hold.
		assertTrue(f + " lacks '" + text + "':\n" + s, s.contains(text));
		return s;
	}

	static File ehLog(String cfg, String name)
	{
		// The log sits under logs/EH next to the config file, e.g. config /tmp/x/rs.conf and name
		// mail give /tmp/x/logs/EH/mail.log.
		return new File(new File(cfg).getParentFile(), "logs/EH/" + name + ".log");
	}

	static Thread thread(String name)
	{
		// Only a live thread counts, so a finished thread left over with the same name is skipped.
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();)
		{
			Thread t = (Thread) i.next();
			if (t.getName().equals(name) && t.isAlive())
				return t;
		}
		return null;
	}

	static void stop(Thread t) throws Exception
	{
		// Interrupting is how a listener is asked to stop; join waits at most 5 s and the
		// assertion fails if the thread still runs.
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	static String listener(String name, int port, String function, String conn, String more)
	{
		// The more text is inserted verbatim before the closing brace, so it must be empty or end
		// with a newline.
		return "[listener:" + name + "] {\n  class=com.renrorel.trigger.rstTrigger\n  port=" + port
			+ "\n  function=" + function + "\n  connectorConfig {\n    connectorType=" + conn + "\n  }\n" + more + "}\n";
	}

	@Test
	public void mailRunsTasklist() throws Exception
	{
		int port = freePort();
		File log = File.createTempFile("mail", ".log");
		// Listener mail has enabled=true and tasklist smtp; listener bad has no enabled key, and
		// the assertion below expects startEventTriggers to leave it unstarted. Task smtp iterates
		// the entries the listener provides and logs attributes a and runAL.
		String cfg = RSHarness.writeConfig(
			listener("mail", port, "smtpTrigger", "com.renrorel.connector.rscSmtp",
				"  enabled=true\n  tasklist [\n    smtp\n  ]\n  logfile=" + log + "\n")
			+ listener("bad", freePort(), "simpleTrigger", "com.renrorel.MemoryConnector", "")
			+ "[task:smtp] {\n  componentlist [\n    in\n    show\n  ]\n  components {\n"
			+ "    in {\n      type=Iterator\n      connectorConfig {\n        inheritFrom=(runtime provided)\n      }\n    }\n"
			+ "    show {\n      type=Script\n"
			+ "      script=task.logmsg(\"got \" + work.getString(\"a\") + \" \" + work.getString(\"runAL\"));\n    }\n  }\n}\n");
		RS rs = RSHarness.start(cfg);
		rs.startEventTriggers();
		// Sending before the listening line appears could hit a port nobody has bound yet.
		waitFor(ehLog(cfg, "mail"), "mail listening on port " + port);
		assertNull("not enabled, yet started", thread("bad"));

		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", "" + port);
		p.put("mail.smtp.localhost", "localhost");
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress("a@example.org"));
		m.setRecipients(Message.RecipientType.TO, "b@example.org");
		// The body is CSV with header a,b and one row 1,2, so the work entry gets a=1, and runAL
		// is expected to hold the tasklist name smtp.
		m.setText("a,b\n1,2\n");
		Transport.send(m);

		String s = waitFor(log, "Task completed: smtp");
		assertTrue(s, s.contains("Task started: smtp"));
		assertTrue(s, s.contains("got 1 smtp"));
		stop(thread("mail"));
	}

	@Test
	public void failingFunctionKeepsListening() throws Exception
	{
		int port = freePort();
		// The connector type string ends in a newline and fail=true, so it adds a second key
		// inside connectorConfig.
		String cfg = RSHarness.writeConfig(listener("bad", port, "simpleTrigger", "com.renrorel.MemoryConnector\n    fail=true", ""));
		// Resets MemoryConnector's static state so the counts checked below start from this test.
		MemoryConnector.reset(1);
		RS rs = RSHarness.start(cfg);
		Thread t = (Thread) rs.startEventTrigger("bad", false);
		waitFor(ehLog(cfg, "bad"), "listening on port");
		for (int i = 0; i < 2; i++)
		{
			// The listener closes each connection without sending anything once the function
			// fails, so read returns -1; the second connection shows the listener survived the
			// first failure.
			Socket s = new Socket("127.0.0.1", port);
			assertEquals(-1, s.getInputStream().read());
			s.close();
		}
		waitFor(ehLog(cfg, "bad"), "bad simpleTrigger failed: java.lang.Exception: read failed");
		// One connector init and one terminate per connection give 2 and 2.
		assertEquals(2, MemoryConnector.initialized);
		assertEquals(2, MemoryConnector.terminated);
		stop(t);
		// After the thread stops, the trigger's configuration holds a %%LASTEXIT%% value.
		assertNotNull(RS.gRS.getTrigger("bad").get("%%LASTEXIT%%"));
	}
}
