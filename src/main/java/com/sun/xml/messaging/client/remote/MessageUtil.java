/*
 * Builds and reads the SOAP header blocks that pass between a client and a remote messaging
 * provider. Each create method makes a fresh message from the given factory. Its header holds one
 * jaxm-namespace element, marked mustUnderstand and addressed by actor to uri, with a Method child
 * naming the operation. ProviderConnectionImpl sends the init message and passes the reply to
 * createMetaData, and it sends the close message on shutdown. createMetaDataMessage and
 * createStatusMessage build MetaData and Status replies, and processClientInfoMessage reads the
 * children of a ClientInfo block back into a ClientInfo.
 */
package com.sun.xml.messaging.client.remote;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class MessageUtil
{
	/**
	 * Builds a ClientInfo header with Method CloseConnection and the endpoint; uri becomes the
	 * actor, so the node acting as that URI is the one required to process the block.
	 */
	public static SOAPMessage createCloseMessage (MessageFactory factory,
		String uri, String endpoint)
		throws SOAPException
	{
		SOAPMessage message = factory.createMessage();
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPHeader hdr = env.getHeader();

		SOAPHeaderElement hdrElement = hdr.addHeaderElement(env.createName("ClientInfo", "jaxm", "http://java.sun.com/xml/jaxm"));
		hdrElement.setActor(uri);
		// Under SOAP rules, a targeted receiver that does not recognise this block must fault
		// rather than silently ignore it.
		hdrElement.setMustUnderstand(true);
		SOAPElement elem = hdrElement.addChildElement("Method");
		elem.addTextNode("CloseConnection");

		elem = hdrElement.addChildElement("Endpoint");
		elem.addTextNode(endpoint);

		return message;
	}	
		

	/**
	 * Same layout as the close message plus a CallbackURL child. A failure here is printed and
	 * thrown as a SOAPException.
	 */
	public static SOAPMessage createInitMessage (MessageFactory factory,
		String uri, String endpoint,String callBackURI)
		throws SOAPException
	{
		// Stays null until the factory succeeds; any exception in the block, checked or not, is
		// wrapped so callers only ever see SOAPException.
		SOAPMessage message = null;
		try {
		message = factory.createMessage();

		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPHeader hdr = env.getHeader();

		SOAPHeaderElement hdrElement = hdr.addHeaderElement(env.createName("ClientInfo", "jaxm", "http://java.sun.com/xml/jaxm"));
		hdrElement.setActor(uri);
		hdrElement.setMustUnderstand(true);
		SOAPElement elem = hdrElement.addChildElement("Method");
		elem.addTextNode("InitConnection");

		elem = hdrElement.addChildElement("Endpoint");
		elem.addTextNode(endpoint);

		elem = hdrElement.addChildElement("CallbackURL");
		elem.addTextNode(callBackURI);
		}catch (Exception e) { 
			System.err.println ("Error in creatingInitMessage ");
		e.printStackTrace(); 
		throw new SOAPException("Error in creating init message", e);
		}
		return message;
	}
		
	/**
	 * Reads the provider's reply to the init message. Header elements whose actor is the provider
	 * namespace are extracted, which also detaches them from the header, and only those named
	 * jaxm:Message are scanned. If several such blocks exist, later values overwrite earlier ones.
	 * Missing children leave the defaults: null name, versions 0 and null profiles.
	 */
	public static ProviderMetaData createMetaData (SOAPMessage message)
		throws SOAPException
	{
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPHeader header = env.getHeader();

		Iterator i = header.extractHeaderElements("http://java.sun.com/xml/jaxm/provider");
		String providerName = null;
		int majorVersion = 0;
		int minorVersion = 0;
		String[] supportedProfiles = null;

		Name name = null;
		while (i.hasNext())
		{
			SOAPHeaderElement hdrElement = (SOAPHeaderElement) i.next();
			name = hdrElement.getElementName();
			// The match is on the literal prefixed name, so the same element under a different
			// prefix is skipped.
			if (name.getQualifiedName().equals("jaxm:Message"))
			{
				Iterator it = hdrElement.getChildElements();
				while (it.hasNext())
				{
					SOAPElement elem = (SOAPElement) it.next();
					name = elem.getElementName();
					if (name.getLocalName().equals("Method"))
					{
						// Any Method other than MetaData aborts the whole parse; JAXMException
						// extends SOAPException, which fits the throws clause.
						if (!elem.getValue().equals("MetaData"))
						{
							throw new JAXMException("Expecting MetaData. Got " + elem.getValue());
						}
					}
					else if (name.getLocalName().equals("Name"))
					{
						providerName = elem.getValue();
					}
					else if (name.getLocalName().equals("MajorVersion"))
					{
						// A non-numeric value throws NumberFormatException, which escapes
						// unwrapped.
						majorVersion = Integer.parseInt(elem.getValue());
					}
					else if (name.getLocalName().equals("MinorVersion"))
					{
						minorVersion = Integer.parseInt(elem.getValue());
					}
					else if (name.getLocalName().equals("SupportedProfiles"))
					{
						// Only ProfileName children are kept, in document order. For example, two
						// ProfileName children plus one other child give a two-element array, and
						// an empty SupportedProfiles gives a zero-length array rather than null.
						Vector v = new Vector();
						Iterator it2 = elem.getChildElements();
						while (it2.hasNext())
						{
							SOAPElement elem2 = (SOAPElement) it2.next();
							if (elem2.getElementName().getLocalName().equals("ProfileName"))
							{
								v.add(elem2.getValue());
							}
						}
						supportedProfiles = new String[v.size()];
						v.copyInto(supportedProfiles);
					}
				}
			}
		}
		return new ProviderMetaDataImpl(providerName, majorVersion, minorVersion, supportedProfiles);
	}
		
	

	/**
	 * Writes the fields that createMetaData reads back. The versions go in as text here and are
	 * parsed to ints there, so they must be decimal integers for the round trip to work.
	 * supportedProfiles must be non-null, and each entry becomes one ProfileName child.
	 */
	public static SOAPMessage createMetaDataMessage (MessageFactory factory,
		String uri, String name, String majorVersion, String minorVersion, String[] supportedProfiles)
		throws SOAPException
	{
		SOAPMessage message = factory.createMessage();

		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPHeader hdr = env.getHeader();

		SOAPHeaderElement hdrElement = hdr.addHeaderElement(env.createName("Message", "jaxm", "http://java.sun.com/xml/jaxm"));
		hdrElement.setActor(uri);
		hdrElement.setMustUnderstand(true);
		SOAPElement elem = hdrElement.addChildElement("Method");
		elem.addTextNode("MetaData");

		elem = hdrElement.addChildElement("Name");
		elem.addTextNode(name);

		elem = hdrElement.addChildElement("MajorVersion");
		elem.addTextNode(majorVersion);

		elem = hdrElement.addChildElement("MinorVersion");
		elem.addTextNode(minorVersion);

		elem = hdrElement.addChildElement("SupportedProfiles");

		for (int i = 0; i < supportedProfiles.length; i++)
		{
			SOAPElement elem2 = elem.addChildElement("ProfileName");
			elem2.addTextNode(supportedProfiles[i]);
		}

		return message;
	}

	/**
	 * Builds a Status message whose Value child is OK for true and Error for false.
	 */
	public static SOAPMessage createStatusMessage (MessageFactory factory,
		boolean status, String uri)
		throws SOAPException
	{
		SOAPMessage message = factory.createMessage();

		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPHeader hdr = env.getHeader();

		SOAPHeaderElement hdrElement = hdr.addHeaderElement(env.createName("Message", "jaxm", "http://java.sun.com/xml/jaxm"));
		hdrElement.setActor(uri);
		hdrElement.setMustUnderstand(true);
		SOAPElement elem = hdrElement.addChildElement("Method");
		elem.addTextNode("Status");

		elem = hdrElement.addChildElement("Value");
		if (status)
		{elem.addTextNode("OK");}
		else {elem.addTextNode("Error");}

		return message;
	}

	/**
	 * Scans header children, such as those of a ClientInfo block, and keeps the last Method,
	 * Endpoint and CallbackURL seen. Every item must be a SOAPElement or the cast fails. Other
	 * names are ignored and absent ones stay null, so a close message yields a null callback URL.
	 */
	public static ClientInfo processClientInfoMessage (Iterator it)
		throws SOAPException
	{
		  String endPoint = null;
		    String callBackURL = null;
	        String method = null;
		Name name = null;
		while (it.hasNext())
		{
			SOAPElement elem = (SOAPElement) it.next();
			name = elem.getElementName();
			if (name.getLocalName().equals("Method"))
			{
				  method = elem.getValue();
			}
			else if (name.getLocalName().equals("Endpoint"))
			{
				endPoint= elem.getValue();
			}
			else if (name.getLocalName().equals("CallbackURL"))
			{
				callBackURL=elem.getValue();
			}
		}
		return new ClientInfo (method,endPoint, callBackURL);
	}
		
	public boolean status (SOAPMessage message)
		throws SOAPException
	{
		return true;
	}
}
