/*
 * Each test starts an embedded ActiveMQ broker on a free loopback port, without persistence, and
 * stops it afterwards. Configuration text is built from the TASK and CONNECTORS templates, with
 * both JMS connectors pointing at that broker. Entries are sent by AddOnly AssemblyLines and
 * received by Iterator AssemblyLines whose keep component appends to MemoryConnector.ENTRIES.
 * Because that list is static, it is reset before each pass and checked for exactly one entry. The
 * admin test sends one HTTP request to adminServer over a socket the test accepts itself.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.entry.Entry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The JMS connectors in AssemblyLines and in the admin server's ?test=, over an embedded broker. */
public class JMSTest
{
	/** A task of c (the JMS connector; with a parser when PARSER is not empty), for an Iterator then keep (MemoryConnector). */
	static final String TASK = "[task:NAME] {\n"
		+ "  componentlist [\n"
		+ "    LIST\n"
		+ "  ]\n"
		+ "  components {\n"
		+ "    c {\n"
		+ "      type=TYPE\n"
		+ "      connectorConfig {\n"
		+ "        inheritFrom=CONN\n"
		+ "        parser=PARSER\n"
		+ "      }\n"
		+ "      parserConfig {\n"
		+ "        class=com.renrorel.parser.rspRegExpParser\n"
		+ "        regularExpression=(\\d)(\\d)\n"
		+ "        attributeNames=x;y\n"
		+ "      }\n"
		+ "    }\n"
		+ "    keep {\n"
		+ "      type=AddOnly\n"
		+ "      connectorConfig {\n"
		+ "        connectorType=com.renrorel.MemoryConnector\n"
		+ "      }\n"
		+ "    }\n"
		+ "  }\n"
		+ "}\n";

	/**
	 * IN, PORT and DEST are placeholders. jmsIn takes host:port in jmsServer, while jmsOut takes
	 * host and port separately; both name the same queue or topic.
	 */
	static final String CONNECTORS = "[connector:jmsIn] {\n"
		+ "  connectorConfig {\n"
		+ "    connectorType=com.renrorel.connector.FioranoMQ\n"
		+ "    jmsServer=IN\n"
		+ "    DEST\n"
		+ "    jmsTimeout=2000\n"
		+ "  }\n"
		+ "}\n"
		+ "[connector:jmsOut] {\n"
		+ "  connectorConfig {\n"
		+ "    connectorType=com.renrorel.connector.SonicMQ\n"
		+ "    jmsServer=127.0.0.1\n"
		+ "    jmsPort=PORT\n"
		+ "    DEST\n"
		+ "  }\n"
		+ "}\n";

	BrokerService broker;
	int port;

	@Before
	public void startBroker() throws Exception
	{
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		// Port 0 lets the system choose a free port, and the real port is read back from the
		// transport connector after start.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
		// ENTRIES is static, so each test starts with an empty list.
		MemoryConnector.reset(0);
	}

	@After
	public void stopBroker() throws Exception
	{
		broker.stop();
	}

	private static String task(String name, String type, String conn, String parser)
	{
		// Iterator tasks get keep after c so received entries reach ENTRIES; AddOnly tasks list
		// only c. An empty parser leaves the line as "parser=".
		return TASK.replace("LIST", type.equals("Iterator") ? "c\n    keep" : "c").replace("NAME", name).replace("TYPE", type).replace("CONN", conn).replace("PARSER", parser);
	}

	/** Writes and starts a config with jmsIn (FioranoMQ at inServer), jmsOut (SonicMQ) on dest, and AssemblyLines over them. */
	private RS start(String dest, String inServer) throws Exception
	{
		// Builds four AssemblyLines: send and receive without a parser, and sendp and receivep
		// with the regular-expression parser.
		String cfg = CONNECTORS.replace("IN", inServer).replace("PORT", String.valueOf(port)).replace("DEST", dest)
			+ task("send", "AddOnly", "jmsOut", "") + task("receive", "Iterator", "jmsIn", "")
			+ task("sendp", "AddOnly", "jmsOut", "rspRegExpParser") + task("receivep", "Iterator", "jmsIn", "rspRegExpParser");
		return RSHarness.start(RSHarness.writeConfig(cfg));
	}

	/** Sends e with AssemblyLine send+suffix and returns the one entry that receive+suffix reads. */
	private Entry pass(RS rs, String suffix, Entry e, ActiveMQDestination d) throws Exception
	{
		// Clears ENTRIES so the assertion below counts only this pass's entry.
		MemoryConnector.reset(0);
		Thread r = null;
		if (d.isTopic())
		{
			// a topic gives only what is published after the subscription
			r = rs.startAL("receive" + suffix);
			long end = System.currentTimeMillis() + 20000;
			// Polls every 20 ms, for up to 20 s, until the broker reports a consumer on the topic;
			// otherwise the message could be published before the subscription exists.
			while (broker.getDestination(d).getConsumers().isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(20);
		}
		rs.startAL("send" + suffix, e).join();
		// For a queue, the message waits on the broker, so receive can start after send.
		if (r == null)
			r = rs.startAL("receive" + suffix);
		// The receiving AssemblyLine gets at most 30 s to finish.
		r.join(30000);
		assertEquals(1, MemoryConnector.ENTRIES.size());
		return (Entry) MemoryConnector.ENTRIES.get(0);
	}

	private void roundTrip(String dest, ActiveMQDestination d) throws Exception
	{
		RS rs = start(dest, "127.0.0.1:" + port);
		Entry e = new Entry();
		e.setAttribute("message", "hello");
		assertEquals("hello", pass(rs, "", e, d).getString("message"));

		e = new Entry();
		e.setAttribute("x", "1");
		e.setAttribute("y", "2");
		// With the parser, x=1 and y=2 go out and are parsed back by (\d)(\d) into x and y; no
		// message attribute comes through.
		Entry got = pass(rs, "p", e, d);
		assertEquals("1", got.getString("x"));
		assertEquals("2", got.getString("y"));
		assertNull(got.getString("message"));
	}

	@Test
	public void queueRoundTrip() throws Exception
	{
		roundTrip("jmsQueue=rs.q", new ActiveMQQueue("rs.q"));
	}

	@Test
	public void topicRoundTrip() throws Exception
	{
		roundTrip("jmsTopic=rs.t", new ActiveMQTopic("rs.t"));
	}

	/** One request to the admin server, on a connection the test accepts on 127.0.0.1. */
	private String admin(RS rs, String request) throws Exception
	{
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket c = new Socket("127.0.0.1", ss.getLocalPort());
		new adminServer(rs, ss.accept()).start();
		ss.close();
		c.setSoTimeout(30000);
		// A single HTTP/1.0 GET with basic credentials admin:pass.
		c.getOutputStream().write(("GET " + request + " HTTP/1.0\r\nAuthorization: Basic "
			+ Base64.getEncoder().encodeToString("admin:pass".getBytes()) + "\r\n\r\n").getBytes());
		// Reads until adminServer closes the connection, so the reply is complete.
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		c.close();
		return reply;
	}

	@Test
	public void adminTestConnector() throws Exception
	{
		RS rs = start("jmsQueue=rs.q", "127.0.0.1:" + port);
		Entry e = new Entry();
		e.setAttribute("message", "hello");
		rs.startAL("send", e).join();
		// The test request reads through jmsIn and returns the message sent above as an XML entry.
		String reply = admin(rs, "/?test=jmsIn");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
		assertTrue(reply, reply.contains("<RenroRelEntry><attribute name=\"message\"><value><![CDATA[hello]]></value></attribute></RenroRelEntry>"));

		// Opening and closing a listener yields a loopback port where nothing listens, so jmsIn's
		// connection fails and the admin reply is a 404 carrying the JMS exception.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int bad = closed.getLocalPort();
		closed.close();
		rs = start("jmsQueue=rs.q", "127.0.0.1:" + bad);
		reply = admin(rs, "/?test=jmsIn");
		assertTrue(reply, reply.startsWith("HTTP/1.1 404"));
		assertTrue(reply, reply.contains("testConnector: javax.jms.JMSException: Could not connect to broker URL: tcp://127.0.0.1:" + bad));
	}
}
