/*
 * Drives the remote provider client against JaxmProvider, a local HTTP provider whose start()
 * returns its port, and checks the client and provider configuration readers. providerClient takes
 * one connection through metadata, an ebXML send and close, then compares the request names the
 * provider logged. clientConfigSetsProxy writes static proxy defaults of HttpSOAPConnection and
 * resets them in finally, so they don't reach later tests in the same JVM. providerConfigReaders
 * shows a profile's own settings taking precedence over the top-level ones, and what applies when
 * neither gives a value.
 */
package com.sun.xml.messaging;

import static org.junit.Assert.*;

import com.sun.xml.messaging.client.p2p.HttpSOAPConnection;
import com.sun.xml.messaging.client.remote.MessageUtil;
import com.sun.xml.messaging.client.remote.ProviderConnectionFactoryImpl;
import com.sun.xml.messaging.config.client.Config;
import com.sun.xml.messaging.config.provider.LocalConfig;
import com.sun.xml.messaging.config.provider.ProfileDescriptor;
import com.sun.xml.messaging.config.provider.TransportDescriptor;
import com.sun.xml.messaging.ebxml.EbXMLMessageImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.messaging.*;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

import standin.JaxmProvider;

/** The provider client against the provider stand-in, and the config readers. */
public class ProviderTest
{
	static InputStream xml(String s) throws Exception
	{
		// UTF-8 bytes for the config readers, which take a stream.
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void providerClient() throws Exception
	{
		// The name given here is what the connection metadata reports.
		JaxmProvider p = new JaxmProvider("TestProvider");
		int port = p.start();
		try
		{
			ProviderConnectionFactoryImpl f = new ProviderConnectionFactoryImpl();
			// The provider URL uses the port start() returned; the URI is the name the client
			// knows it by.
			f.setProviderData("urn:test-provider", "http://127.0.0.1:" + port + "/");
			// The callback URL is only carried in the connection set-up; nothing in this test
			// serves it.
			f.setClientData("urn:client-a", "http://127.0.0.1:1/cb");
			ProviderConnection c = f.createConnection();
			ProviderMetaData md = c.getMetaData();
			assertEquals("TestProvider", md.getName());
			assertEquals(1, md.getMajorVersion());
			assertEquals(0, md.getMinorVersion());
			assertEquals(Arrays.asList("ebxml"), Arrays.asList(md.getSupportedProfiles()));

			// The factory comes from the connection for a profile it reports as supported.
			EbXMLMessageImpl m = (EbXMLMessageImpl) c.createMessageFactory("ebxml").createMessage();
			m.setFrom(new Endpoint("urn:client-a"));
			m.setTo(new Endpoint("urn:partner-b"));
			c.send(m);
			// The provider keeps the last message it received; re-reading it with the ebXML
			// factory gives typed access to To and the message id.
			EbXMLMessageImpl got = (EbXMLMessageImpl) MessageTest.read(m.getMessageFactory(), p.getLastMessage());
			assertEquals("urn:partner-b", got.getTo().toString());
			assertEquals(m.getMessageId(), got.getMessageId());
			try
			{
				// A profile outside getSupportedProfiles is refused with JAXMException.
				c.createMessageFactory("soaprp");
				fail("soaprp taken");
			}
			catch (JAXMException e)
			{
				assertEquals("Unsupported profile soaprp", e.getMessage());
			}
			c.close();
			// createConnection, send and close each cause one request, in this order; getMetaData
			// and createMessageFactory add none.
			assertEquals(Arrays.asList("InitConnection", "SendMessage", "CloseConnection"), p.getMethods());

			// a factory that makes no message fails the init message, no null is handed on
			MessageFactory none = new MessageFactory()
			{
				public SOAPMessage createMessage() throws SOAPException
				{
					throw new SOAPException("no message");
				}
				public SOAPMessage createMessage(MimeHeaders h, InputStream in) throws SOAPException
				{
					throw new SOAPException("no message");
				}
			};
			try
			{
				// createInitMessage must not pass on a null message: the factory's SOAPException
				// arrives as the cause of the one thrown.
				MessageUtil.createInitMessage(none, "urn:test-provider", "urn:client-a", "http://127.0.0.1:1/cb");
				fail("no init message made");
			}
			catch (SOAPException e)
			{
				assertEquals("no message", e.getCause().getMessage());
			}
		}
		finally
		{
			// Stopping in finally frees the provider's port even when an assertion fails.
			p.stop();
		}
	}

	@Test
	public void clientConfigSetsProxy() throws Exception
	{
		try
		{
			ProviderConnectionFactoryImpl f = new ProviderConnectionFactoryImpl();
			// configure copies the endpoint, callback URL and provider into the factory, and the
			// proxy into HttpSOAPConnection's static defaults.
			new Config(xml("<ClientConfig><Endpoint>urn:client-a</Endpoint><CallbackURL>http://127.0.0.1:1/cb</CallbackURL>"
				+ "<Provider><URI>urn:p</URI><URL>http://127.0.0.1:2/</URL></Provider>"
				+ "<Proxy><Host>127.0.0.1</Host><Port>3128</Port></Proxy></ClientConfig>")).configure(f);
			assertEquals("urn:p", f.getProviderURI());
			assertEquals("http://127.0.0.1:1/cb", f.getCallbackURL());
			assertEquals("127.0.0.1", HttpSOAPConnection.defaultProxyHost);
			assertEquals(3128, HttpSOAPConnection.defaultProxyPort);
		}
		finally
		{
			// These statics are shared across the JVM, so they return to null and 0 whatever the
			// outcome.
			HttpSOAPConnection.defaultProxyHost = null;
			HttpSOAPConnection.defaultProxyPort = 0;
		}
	}

	@Test
	public void providerConfigReaders() throws Exception
	{
		// Two profiles: "ebxml" with its own retry and persistence settings, and one without
		// profileId or ErrorHandling, plus top-level retry settings.
		com.sun.xml.messaging.config.provider.Config c = new com.sun.xml.messaging.config.provider.Config(xml(
			"<ProviderConfig><Profile profileId=\"ebxml\"><Transport><Protocol>http</Protocol>"
			+ "<Endpoint><Map><URI>urn:partner-b</URI><URL>http://127.0.0.1:9/b</URL></Map></Endpoint>"
			+ "<ErrorHandling><Retry><MaxRetries>3</MaxRetries><RetryInterval>500</RetryInterval></Retry></ErrorHandling>"
			+ "<Persistence><Directory>dir</Directory><RecordsPerFile>5</RecordsPerFile></Persistence></Transport></Profile>"
			+ "<Profile><Transport><Protocol>http</Protocol><Persistence><Directory>d2</Directory></Persistence></Transport></Profile>"
			+ "<ErrorHandling><Retry><MaxRetries>7</MaxRetries><RetryInterval>100</RetryInterval></Retry></ErrorHandling>"
			+ "</ProviderConfig>"));
		TransportDescriptor t = (TransportDescriptor) c.getProfileDescriptor("ebxml").getTransportDescriptors().get(0);
		assertEquals("http", t.getProtocol());
		// getEndpoints lists only the mapped URIs; getURLEndpoint resolves one to its URL.
		assertEquals("[urn:partner-b]", t.getEndpoints().toString());
		assertEquals("http://127.0.0.1:9/b", t.getURLEndpoint("urn:partner-b").getURL());
		assertEquals(3, t.getErrorDescriptor().getMaxRetries());
		assertEquals(500, t.getErrorDescriptor().getRetryInterval());
		assertEquals("dir", t.getPersistenceDescriptor().getDirectory());
		assertEquals(5, t.getPersistenceDescriptor().getRecordsPerFile());
		// The no-argument lookup returns the profile without profileId, reported as "default".
		ProfileDescriptor d = c.getProfileDescriptor();
		assertEquals("default", d.getProfileId());
		t = (TransportDescriptor) d.getTransportDescriptors().get(0);
		// That profile has no ErrorHandling of its own, so it takes the top-level values 7 and
		// 100.
		assertEquals(7, t.getErrorDescriptor().getMaxRetries());
		assertEquals(100, t.getErrorDescriptor().getRetryInterval());
		assertEquals(7, c.getErrorDescriptor().getMaxRetries());
		// The config sets no top-level Persistence, so the directory falls back to "messages".
		assertEquals("messages", c.getPersistenceDescriptor().getDirectory());

		LocalConfig l = new LocalConfig(xml("<Local><URIMapping><URI>urn:partner-b</URI><URL>http://127.0.0.1:9/b</URL></URIMapping></Local>"));
		assertEquals("http://127.0.0.1:9/b", l.getURL("urn:partner-b").toString());
		// An unmapped URI yields null rather than an exception.
		assertNull(l.getURL("urn:none"));
	}
}
