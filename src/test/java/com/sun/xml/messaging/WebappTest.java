/*
 * Deploys a copy of the examples/jaxm webapp in embedded Tomcat, backed by a local JaxmProvider,
 * and drives its JSP pages over HTTP. The pages print the messages the JAXM tags send and receive,
 * and the checks read them back. serve starts the provider first, so the copied client.xml can
 * point at its port, then starts Tomcat on a free loopback port. The @After method stop tears down
 * Tomcat, the provider and the JNDI binding InitServlet made, so each test starts clean. Pages
 * print messages escaped, so expectations pass through DisplayMessageTag.xmlEscape. sendKeepsText
 * drives the JaxmSend tag class directly with no server.
 */
package com.sun.xml.messaging;

import static org.junit.Assert.*;

import com.sun.xml.messaging.client.remote.ProviderConnectionFactoryImpl;
import com.sun.xml.messaging.tags.JaxmSend;
import com.sun.xml.messaging.tags.jsp.DisplayMessageTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.*;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPElement;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.After;
import org.junit.Test;

import standin.JaxmProvider;

/** The example webapp examples/jaxm in embedded Tomcat: InitServlet and the six tags. */
public class WebappTest
{
	/**
	 * Messages built by the tags also declare the SOAP-ENV prefix on the envelope, so their
	 * expectations open with this tag.
	 */
	static final String ENV = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">";

	/**
	 * Set by serve and read by stop; they stay null when serve never ran or failed early, which
	 * stop checks for.
	 */
	JaxmProvider provider;
	Tomcat tomcat;
	String base;

	/** Copies examples/jaxm with the TLD and the stand-in provider's URL, serves it as /app. */
	org.apache.catalina.Context serve() throws Exception
	{
		provider = new JaxmProvider("TestProvider");
		int pport = provider.start();
		// The temp directory serves as Tomcat's base and holds the app copy, so examples/jaxm is
		// never written to.
		Path tmp = Files.createTempDirectory("jaxm");
		Path app = tmp.resolve("app");
		copy(new File("examples/jaxm"), app.toFile());
		// The TLD is taken from the build output; Files.copy throws if target/classes lacks it.
		Files.copy(Paths.get("target/classes/META-INF/jaxm.tld"), app.resolve("WEB-INF/jaxm.tld"));
		Path client = app.resolve("WEB-INF/client.xml");
		// Sets every URL element in client.xml to the provider's address; .* does not cross line
		// ends.
		Files.write(client, new String(Files.readAllBytes(client), "UTF-8")
			.replaceAll("<URL>.*</URL>", "<URL>http://127.0.0.1:" + pport + "/</URL>").getBytes("UTF-8"));

		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.toString());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		org.apache.catalina.Context ctx = tomcat.addWebapp("/app", app.toString());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		// base ends with "/app/", and every page URL is built from it.
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app/";
		return ctx;
	}

	static void copy(File from, File to) throws Exception
	{
		// Copies a file directly; a directory is created first, then filled recursively, because
		// Files.copy needs the parent to exist.
		if (!from.isDirectory())
		{
			Files.copy(from.toPath(), to.toPath());
			return;
		}
		to.mkdirs();
		String[] names = from.list();
		for (int i = 0; i < names.length; i++)
			copy(new File(from, names[i]), new File(to, names[i]));
	}

	@After
	public void stop() throws Exception
	{
		if (tomcat != null)
		{
			tomcat.stop();
			tomcat.destroy();
		}
		if (provider != null)
			provider.stop();
		// InitServlet set this property, so InitialContext still resolves through its factory
		// here; unbinding and clearing keeps later tests from seeing this binding.
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) != null)
		{
			new InitialContext().unbind("urn:test-provider");
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}

	/** Status and body of a request; a body given is POSTed as a SOAP message. */
	static String[] http(String url, String body, String... headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		// Extra headers come as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			// Enabling output makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// getResponseCode sends the request and waits for the status.
		int code = c.getResponseCode();
		// getInputStream throws for 4xx and 5xx, so the error stream is read instead; it may be
		// null, giving an empty body.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(b);
		return new String[] { "" + code, b.toString("UTF-8") };
	}

	@Test
	public void tagsAndInitServlet() throws Exception
	{
		org.apache.catalina.Context ctx = serve();

		// InitServlet bound the factory of client.xml through JAXMContextFactory
		assertEquals("com.sun.xml.messaging.util.JAXMContextFactory", System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		// InitServlet binds the factory configured in client.xml under the provider URI.
		ProviderConnectionFactoryImpl f = (ProviderConnectionFactoryImpl) new InitialContext().lookup("urn:test-provider");
		assertEquals("TestProvider", f.createConnection().getMetaData().getName());

		// a GET is no message: onMessage is skipped, and the pooled tag still answers later posts
		String[] r = http(base + "echo.jsp", null);
		assertEquals("200", r[0]);
		assertEquals("", r[1].trim());

		// client.jsp sends a ping to echo.jsp and prints the sent message, the reply and whether
		// the reply has a body.
		r = http(base + "client.jsp?to=" + base + "echo.jsp", null);
		assertTrue(r[1], r[1].contains("SENT:" + DisplayMessageTag.xmlEscape(ENV + "<Body><ping xmlns=\"\">hello</ping></Body></Envelope>")));
		assertTrue(r[1], r[1].contains("REPLY:" + DisplayMessageTag.xmlEscape(ENV + "<Header/><Body><pong xmlns=\"\">got ping</pong></Body></Envelope>")));
		assertTrue(r[1], r[1].contains("RBODY=true"));
		// The tags keep their MessageFactory and SOAPConnection as servlet context attributes.
		assertTrue(ctx.getServletContext().getAttribute("jaxmMessageFactory") instanceof MessageFactory);
		assertTrue(ctx.getServletContext().getAttribute("jaxmConnection") instanceof SOAPConnection);

		// one-way: status only
		r = http(base + "echo.jsp", "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><x/></Body></Envelope>",
			"SOAPAction", "\"\"", "JAXM-Message", "1");
		// With the JAXM-Message header the post is one-way: status 200 and no reply body.
		assertEquals("200", r[0]);
		assertEquals("", r[1].trim());

		// a reply past ASCII comes back in the bytes of the message
		r = http(base + "echo.jsp", "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><\u00e9/></Body></Envelope>",
			"SOAPAction", "\"\"");
		// The é in the request comes back in the reply unchanged, so the reply is encoded like the
		// message.
		assertTrue(r[1], r[1].contains("<pong xmlns=\"\">got \u00e9</pong>"));

		// pooled call and send tags: each request its own message; a failed call leaves no reply
		Files.write(Paths.get(ctx.getDocBase(), "param.jsp"), ("<%@ taglib uri=\"/WEB-INF/jaxm.tld\" prefix=\"jaxm\" %>\n"
			+ "<jaxm:jaxmContext/><jaxm:call endpoint='<%= request.getParameter(\"to\") %>' resId=\"r\"><jaxm:soapBody>"
			+ "<<%= request.getParameter(\"w\") %>/></jaxm:soapBody></jaxm:call>\nREPLY:<jaxm:displayMessage msgId=\"r\"/>\n"
			+ "<jaxm:send msgId=\"s\"><jaxm:soapBody><b><%= request.getParameter(\"w\") %></b></jaxm:soapBody></jaxm:send>\n"
			+ "MSG:<jaxm:displayMessage msgId=\"s\"/>\n").getBytes("UTF-8"));
		String[] w = { "alpha", "beta" };
		for (int i = 0; i < w.length; i++)
		{
			// Each pass reuses pooled call and send tags; the reply and the sent body must carry
			// this request's word.
			r = http(base + "param.jsp?w=" + w[i] + "&to=" + base + "echo.jsp", null);
			assertTrue(r[1], r[1].contains(DisplayMessageTag.xmlEscape("<pong xmlns=\"\">got " + w[i] + "</pong>")));
			assertTrue(r[1], r[1].contains(DisplayMessageTag.xmlEscape("<b xmlns=\"\">" + w[i] + "</b>")));
		}
		// Nothing is expected to answer on port 1, so the call fails and REPLY stays empty, while
		// the send tag still shows its message.
		r = http(base + "param.jsp?w=gamma&to=http://127.0.0.1:1/", null);
		assertTrue(r[1], r[1].contains("REPLY:\n") && r[1].contains(DisplayMessageTag.xmlEscape("<b xmlns=\"\">gamma</b>")));

		r = http(base + "send.jsp", null);
		// The printed URI is base without its trailing slash.
		assertTrue(r[1], r[1].contains("URI=" + base.substring(0, base.length() - 1) + "\n"));
		// The header element is written with an explicit end tag, not self-closed.
		assertTrue(r[1], r[1].contains("MSG:" + DisplayMessageTag.xmlEscape(ENV
			+ "<Header><h:x xmlns:h=\"urn:h\"></h:x></Header><Body><a xmlns=\"\"/></Body></Envelope>")));
	}

	@Test
	public void sendKeepsText() throws Exception
	{
		// tag text past Latin-1 reaches the message whole
		JaxmSend s = new JaxmSend();
		// é and € lie outside Latin-1; the body text must reach the message without loss.
		s.createSBody().addText("<a>\u00e9\u20ac</a>");
		// initMessage builds the message from the body text, so getMessage is read only after it.
		s.initMessage();
		assertEquals("\u00e9\u20ac", ((SOAPElement) s.getMessage().getSOAPPart().getEnvelope().getBody().getChildElements().next()).getValue());
	}
}
