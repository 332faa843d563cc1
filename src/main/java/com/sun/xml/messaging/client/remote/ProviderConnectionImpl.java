/*
 * Client-side connection that talks to a remote provider through SOAPConnection calls to one URL.
 * It connects lazily: the first getMetaData, createMessageFactory or send runs initialize. That
 * sends an InitConnection message and keeps the provider metadata parsed from the reply. close
 * sends CloseConnection and clears the flag, so a later call initializes again. Every SOAP failure
 * reaches callers as JAXMException.
 */
package com.sun.xml.messaging.client.remote;

import com.sun.xml.messaging.ebxml.EbXMLMessageFactoryImpl;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.messaging.URLEndpoint;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Category;

public class ProviderConnectionImpl implements ProviderConnection
{
	private ProviderMetaData metaData;
	private MessageFactory messageFactory = null;
	private static Category logger = Category.getInstance("ProviderConnection");
	private boolean initialized = false;
	private SOAPConnection providerConnection;
	private String uri;
	private URLEndpoint url;
	String endpoint;
	String callBackURL;
	
	public ProviderConnectionImpl (String uri, String url, String endpoint, String callBackURL)
	{
		this.uri = uri;
		// The URL string is wrapped once here and reused as the target of every call.
		this.url = new URLEndpoint(url);
		this.endpoint = endpoint;
		this.callBackURL = callBackURL;
	}
	
	public void close () 
		throws JAXMException
	{
		// Closing a connection that never initialized sends nothing to the provider.
		if (!initialized)
		{
			return;
		}

		try {
			SOAPMessage closeMsg = MessageUtil.createCloseMessage(messageFactory, uri,endpoint);
			providerConnection.call(closeMsg, url);
			// Reached only after the call returns; if the call throws, the connection stays marked
			// initialized.
			providerConnection = null;
			initialized = false;
		} catch (SOAPException ex) {
			ex.printStackTrace();	
			logger.error("ProviderConnection close failure", ex);
			throw new JAXMException ("ProviderConnection close failed", ex);
		}
	}
			
	public MessageFactory createMessageFactory (String profile)
		throws JAXMException
	{

		if(!initialized)
			initialize();

		// initialize has already run at this point, so an unsupported profile still performs the
		// handshake; a null profile throws NullPointerException.
		if (profile.equals("ebxml"))
		{
			return new EbXMLMessageFactoryImpl();
		}
		else
		{
			throw new JAXMException("Unsupported profile " + profile);
		}
	}

	public ProviderMetaData getMetaData ()
		throws JAXMException
	{
		if (!initialized)
		{
			initialize();
		}

		return metaData;
	}

	
	private void initialize ()
		throws JAXMException
	{
		try
		{
			providerConnection = SOAPConnection.newInstance();
			// close reuses this factory to build the close message.
			messageFactory = new EbXMLMessageFactoryImpl();	 
			SOAPMessage initMsg = MessageUtil.createInitMessage(messageFactory, uri,endpoint,callBackURL);
			SOAPMessage initReplyMsg = providerConnection.call(initMsg, url);
			metaData = MessageUtil.createMetaData(initReplyMsg);
			// Set last, so a failure anywhere above leaves the connection uninitialized and the
			// next call retries the whole handshake.
			initialized = true;
		} 
		catch (SOAPException ex)
		{
			ex.printStackTrace();
			logger.error("ProviderConnection initialization failure", ex);
			throw new JAXMException ("ProviderConnection initialization failed", ex);
		}
	}


	public void send (SOAPMessage message)
		throws JAXMException
	{
		if (!initialized)
		{
			initialize();
		}

		try {
			SOAPPart sp = message.getSOAPPart();
			SOAPEnvelope env = sp.getEnvelope();
			SOAPHeader hdr = env.getHeader();
			// Adds the routing header to the caller's message in place before sending, and the
			// reply returned by call is discarded.
			SOAPHeaderElement hdrElement = hdr.addHeaderElement(env.createName("Message", "jaxm", "http://java.sun.com/xml/jaxm"));
			hdrElement.setActor(uri);
			hdrElement.setMustUnderstand(true);
			SOAPElement elem = hdrElement.addChildElement("Method");
			elem.addTextNode("SendMessage");
			providerConnection.call(message, url);
		} catch (SOAPException ex) {
			ex.printStackTrace();
			logger.error("Message send failed", ex);
			throw new JAXMException ("Unable to send message", ex);
		}
	}
}
