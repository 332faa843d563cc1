/*
 * Builds SOAP messages through MessageFactory, serializes them with writeTo and parses the bytes
 * back, then checks both the text written and the tree read. The helpers write, read and first are
 * shared by all three tests, and ProviderTest reuses read. read hands the factory the message's
 * MIME headers together with the written bytes, so the two have to describe the same
 * serialization. That matters most once attachments turn the Content-Type into multipart/related.
 * The ebXML test adds the eb header fields and a Java-serialized snapshot rebuilt through its own
 * factory.
 */
package com.sun.xml.messaging;

import static org.junit.Assert.*;

import com.sun.xml.messaging.ebxml.EbXMLMessageFactoryImpl;
import com.sun.xml.messaging.ebxml.EbXMLMessageImpl;
import com.sun.xml.messaging.ebxml.SerializableMessage;

import java.io.*;
import java.util.Iterator;

import javax.xml.messaging.Endpoint;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** The SOAP message implementation and its ebXML profile. */
public class MessageTest
{
	/**
	 * Opening tag of a SOAP 1.1 envelope in the default namespace, matching the unprefixed
	 * envelope the expected strings compare against.
	 */
	static final String ENV = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">";

	/**
	 * The output includes attachments and is decoded as UTF-8; assertions compare exact text, so
	 * attribute order and namespace placement matter.
	 */
	static String write(SOAPMessage m) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toString("UTF-8");
	}

	static SOAPMessage read(MessageFactory f, SOAPMessage m) throws Exception
	{
		// Java evaluates getMimeHeaders before write, but both describe the same message,
		// including the multipart boundary once attachments exist.
		return f.createMessage(m.getMimeHeaders(), new ByteArrayInputStream(write(m).getBytes("UTF-8")));
	}

	static SOAPElement first(Iterator i)
	{
		// An empty iterator throws NoSuchElementException, so a missing element fails the test
		// instead of yielding null.
		return (SOAPElement) i.next();
	}

	@Test
	public void buildWriteReadBack() throws Exception
	{
		MessageFactory f = MessageFactory.newInstance();
		SOAPMessage m = f.createMessage();
		// Passing true creates the envelope in a fresh SOAP part; contentFromSource shows it fails
		// once an envelope exists.
		SOAPEnvelope env = m.getSOAPPart().getEnvelope(true);
		SOAPHeaderElement h = env.getHeader().addHeaderElement(env.createName("tx", "t", "urn:t"));
		h.setActor("urn:actor");
		h.setMustUnderstand(true);
		env.getBody().addBodyElement(env.createName("ping", "p", "urn:p"))
			.addAttribute(env.createName("id"), "7").addTextNode("hi");
		// actor and mustUnderstand are written unqualified, and true becomes "1".
		assertEquals(ENV + "<Header><t:tx xmlns:t=\"urn:t\" actor=\"urn:actor\" mustUnderstand=\"1\"/></Header>"
			+ "<Body><p:ping xmlns:p=\"urn:p\" id=\"7\">hi</p:ping></Body></Envelope>", write(m));
		// Without attachments the message is plain text/xml.
		assertEquals("text/xml", m.getMimeHeaders().getHeader("Content-Type")[0]);

		SOAPEnvelope r = read(f, m).getSOAPPart().getEnvelope();
		SOAPElement ping = first(r.getBody().getChildElements());
		assertEquals("urn:p", ping.getElementName().getURI());
		assertEquals("7", ping.getAttributeValue(r.createName("id")));
		assertEquals("hi", ping.getValue());
		// examineHeaderElements filters by actor: one match for urn:actor and none for urn:other.
		assertTrue(((SOAPHeaderElement) first(r.getHeader().examineHeaderElements("urn:actor"))).getMustUnderstand());
		assertFalse(r.getHeader().examineHeaderElements("urn:other").hasNext());

		AttachmentPart ap = m.createAttachmentPart();
		ap.setContent("plain words", "text/plain");
		m.addAttachmentPart(ap);
		ap = m.createAttachmentPart();
		ap.setContent("a,b", "text/csv");
		m.addAttachmentPart(ap);
		// Adding attachments leaves the message needing saveChanges.
		assertTrue(m.saveRequired());
		String s = write(m);
		String ct = m.getMimeHeaders().getHeader("Content-Type")[0];
		// Two attachments make the message multipart/related, with the root part typed text/xml.
		assertTrue(ct, ct.startsWith("multipart/related;") && ct.endsWith("; type=\"text/xml\""));
		assertTrue(s, s.contains("Content-Type: text/xml") && s.contains("plain words"));
		SOAPMessage r2 = read(f, m);
		assertEquals("hi", first(r2.getSOAPPart().getEnvelope().getBody().getChildElements()).getValue());
		// Writing the re-read message again shows both attachments survived the round trip with
		// their own content types; the CSV part has CRLF CRLF between its header and body.
		s = write(r2);
		assertTrue(s, s.contains("<p:ping xmlns:p=\"urn:p\" id=\"7\">hi</p:ping>") && s.contains("plain words"));
		assertTrue(s, s.contains("Content-Type: text/plain") && s.contains("Content-Type: text/csv\r\n\r\na,b"));
	}

	@Test
	public void contentFromSource() throws Exception
	{
		SOAPPart p = MessageFactory.newInstance().createMessage().getSOAPPart();
		p.setContent(new StreamSource(new StringReader(ENV + "<Body><a>1</a></Body></Envelope>")));
		assertEquals("1", first(p.getEnvelope().getBody().getChildElements()).getValue());
		try
		{
			// setContent already supplied an envelope, so a second one is refused.
			p.getEnvelope(true);
			fail("second envelope made");
		}
		catch (SOAPException e)
		{
			assertEquals("There already exists an envelope", e.getMessage());
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the DOM elements carry no namespace URI, and the envelope
		// would not be in the SOAP namespace.
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
			(ENV + "<Header/><Body><b>2</b></Body></Envelope>").getBytes("UTF-8")));
		p.setContent(new DOMSource(d));
		assertEquals("2", first(p.getEnvelope().getBody().getChildElements()).getValue());
		// a stream source with only a system id is read from it
		File f = File.createTempFile("env", ".xml");
		f.deleteOnExit();
		FileOutputStream fo = new FileOutputStream(f);
		fo.write((ENV + "<Body><c>3</c></Body></Envelope>").getBytes("UTF-8"));
		fo.close();
		// StreamSource(File) holds only a system id, with no stream or reader, so the part must
		// open the file itself.
		p.setContent(new StreamSource(f));
		assertEquals("3", first(p.getEnvelope().getBody().getChildElements()).getValue());
		try
		{
			// Well-formed XML that is not a SOAP envelope is rejected with this message prefix.
			p.setContent(new StreamSource(new StringReader("<notsoap/>")));
			fail("not SOAP taken");
		}
		catch (SOAPException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to create envelope from given source"));
		}
	}

	@Test
	public void ebxmlHeadersAndSnapshot() throws Exception
	{
		EbXMLMessageImpl m = (EbXMLMessageImpl) new EbXMLMessageFactoryImpl().createMessage();
		m.setFrom(new Endpoint("urn:a"));
		m.setTo(new Endpoint("urn:b"));
		m.setRefToMessageId("ref-1");
		// After saveChanges the written envelope is expected to hold the eb From, MessageId and
		// RefToMessageId elements.
		m.saveChanges();
		String s = write(m);
		// The message id is generated, so the expectation is built from getMessageId.
		assertTrue(s, s.contains("<eb:From xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"><eb:PartyId>urn:a</eb:PartyId></eb:From>")
			&& s.contains("<eb:MessageId>" + m.getMessageId() + "</eb:MessageId><eb:RefToMessageId>ref-1</eb:RefToMessageId>"));
		EbXMLMessageImpl r = (EbXMLMessageImpl) read(new EbXMLMessageFactoryImpl(), m);
		assertEquals("urn:a", r.getFrom().toString());
		assertEquals("urn:b", r.getTo().toString());
		assertEquals(m.getMessageId(), r.getMessageId());
		assertEquals("ref-1", r.getRefToMessageId());

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		// The snapshot goes through real Java serialization and is rebuilt with its own factory,
		// headers and stream, keeping From, To and the id.
		oout.writeObject(m.getSerializableMessage());
		oout.close();
		SerializableMessage sm = (SerializableMessage) new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
		EbXMLMessageImpl back = (EbXMLMessageImpl) sm.getMessageFactory().createMessage(sm.getMimeHeaders(), sm.getInputStream());
		assertEquals("urn:a", back.getFrom().toString());
		assertEquals("urn:b", back.getTo().toString());
		assertEquals(m.getMessageId(), back.getMessageId());
	}
}
