/*
 * Exercises the web-service library on its own, without starting RS. WsdlSoapDefinitionImpl reads
 * a bundled quote WSDL and variants of it edited by plain string replacement, and WsdlUtils writes
 * a WSDL that is then read back with the same class. SOAPUtils, SoapRequest and SoapResponse
 * build, parse and fault SOAP envelopes, and JavaXSDMap converts between XSD type names, lexical
 * values and Java objects. The quoteWsdl helper copies the resource with its port placeholder
 * filled in, and parts flattens attribute vectors to name:class text so that results can be
 * compared as strings. The last test runs the WSDL class's main in a child JVM whose working
 * directory holds the file that main reads.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.entry.Entry;
import com.renrorel.webService.IOAttribute;
import com.renrorel.webService.soap.SOAPUtils;
import com.renrorel.webService.soap.SoapRequest;
import com.renrorel.webService.soap.SoapResponse;
import com.renrorel.webService.wsdl.WsdlSoapDefinitionImpl;
import com.renrorel.webService.wsdl.WsdlUtils;
import com.renrorel.webService.xsd.JavaXSDMap;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The WSDL/SOAP/XSD layer (009) without RS: WSDL read and generated, SOAP built and parsed, XSD mapping. */
public class WebServiceLibTest
{
	/**
	 * The SOAP encoding namespace, expected as the only encodingStyle of encoded operations.
	 */
	static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	/** quote.wsdl with its location port P replaced, in a new temp dir. */
	static File quoteWsdl(File dir, int port) throws Exception
	{
		// The resource must be on the test classpath; it is decoded as UTF-8 and every ":P/"
		// becomes ":<port>/", e.g. port 8089 turns host:P/ into host:8089/.
		String text = new String(WebServiceLibTest.class.getResourceAsStream("/quote.wsdl").readAllBytes(), "UTF-8");
		File f = new File(dir, "quote.wsdl");
		Files.write(f.toPath(), text.replace(":P/", ":" + port + "/").getBytes("UTF-8"));
		return f;
	}

	/**
	 * Each IOAttribute becomes name:className followed by a space, then the trailing space is
	 * trimmed; order follows the vector, so callers split the text and use contains wherever the
	 * order isn't fixed.
	 */
	static String parts(Vector v)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append(((IOAttribute) v.get(i)).getAttrName()).append(':').append(((IOAttribute) v.get(i)).getAttrClassName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void readsWsdl() throws Exception
	{
		File dir = Files.createTempDirectory("wsdl").toFile();
		WsdlSoapDefinitionImpl d = new WsdlSoapDefinitionImpl(quoteWsdl(dir, 8089).getPath());
		assertEquals(Arrays.asList("getQuote"), d.getOperationNames());
		// The operation is found although the name is given in upper case.
		assertEquals("urn:Quote#getQuote", d.getOperationSoapAction("GETQUOTE"));
		assertEquals("http://127.0.0.1:8089/", d.getOperationLocation("getQuote"));
		assertEquals("urn:Quote", d.getOperationOutputNamespace("getQuote"));
		assertEquals(Arrays.asList(ENC), d.getOperationInputEncodingStyle("getQuote"));
		// The two input parts are checked as a set after splitting on spaces.
		List in = Arrays.asList(parts(d.getOperationInputAttributes("getQuote")).split(" "));
		assertEquals(2, in.size());
		assertTrue(in.contains("symbol:java.lang.String") && in.contains("count:java.lang.Integer"));
		List out = Arrays.asList(parts(d.getOperationOutputAttributes("getQuote")).split(" "));
		assertTrue(out.contains("price:java.lang.Double") && out.contains("symbol:java.lang.String"));

		// a binding operation without soap:operation
		File bad = new File(dir, "bad.wsdl");
		// Removing the one soap:operation element makes the constructor throw, and the message
		// must be exactly EXC_MISSING_BINDING_SOAP_EXT.
		Files.write(bad.toPath(), new String(Files.readAllBytes(new File(dir, "quote.wsdl").toPath()), "UTF-8")
			.replace("<soap:operation soapAction=\"urn:Quote#getQuote\"/>", "").getBytes("UTF-8"));
		try
		{
			new WsdlSoapDefinitionImpl(bad.getPath());
			fail("read without soap:operation");
		}
		catch (Exception e)
		{
			assertEquals(WsdlSoapDefinitionImpl.EXC_MISSING_BINDING_SOAP_EXT, e.getMessage());
		}

		// a document/literal part given by element, not by type
		File lit = new File(dir, "lit.wsdl");
		// Two edits: the symbol part is given by element instead of type, and the body becomes
		// use=literal with neither namespace nor encodingStyle. The element part still maps to
		// String, the input namespace reads back as null and the output encoding list is empty.
		Files.write(lit.toPath(), new String(Files.readAllBytes(new File(dir, "quote.wsdl").toPath()), "UTF-8")
			.replace("<part name=\"symbol\" type=\"xsd:string\"/>", "<part name=\"symbol\" element=\"tns:symbol\"/>")
			.replace("use=\"encoded\" namespace=\"urn:Quote\" encodingStyle=\"" + ENC + "\"", "use=\"literal\"").getBytes("UTF-8"));
		d = new WsdlSoapDefinitionImpl(lit.getPath());
		assertTrue(parts(d.getOperationInputAttributes("getQuote")).contains("symbol:java.lang.String"));
		assertNull(d.getOperationInputNamespace("getQuote"));
		assertEquals(0, d.getOperationOutputEncodingStyle("getQuote").size());
	}

	@Test
	public void generatedWsdlReadsBack() throws Exception
	{
		File f = new File(Files.createTempDirectory("wsdl").toFile(), "gen.wsdl");
		// Two operation names, the location, the namespace and the service name Quote; the port is
		// named after the service with a Port suffix, and each soapAction is namespace#operation.
		WsdlUtils.generateWsdlByOperationNames(f.getPath(), new Vector(Arrays.asList("getQuote", "echo")),
			"http://127.0.0.1:8089/", "urn:Quote", "Quote");
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(text, text.contains("<wsdl:port name=\"QuotePort\""));
		assertTrue(text, text.contains("soapAction=\"urn:Quote#getQuote\""));
		// Generated parts carry an empty name and the type "xsd:", which reads back as the single
		// attribute ":java.lang.String".
		assertTrue(text, text.contains("<wsdl:part name=\"\" type=\"xsd:\">"));

		WsdlSoapDefinitionImpl d = new WsdlSoapDefinitionImpl(f.getPath());
		assertEquals(2, d.getOperationNames().size());
		assertEquals("urn:Quote#echo", d.getOperationSoapAction("echo"));
		assertEquals("http://127.0.0.1:8089/", d.getOperationLocation("echo"));
		assertEquals("urn:Quote", d.getOperationInputNamespace("echo"));
		assertEquals(Arrays.asList(ENC), d.getOperationOutputEncodingStyle("getQuote"));
		assertEquals(":java.lang.String", parts(d.getOperationInputAttributes("getQuote")));
	}

	@Test
	public void soapBuildParseAndFault() throws Exception
	{
		Entry args = new Entry();
		args.setAttribute("symbol", "ABC");
		args.setAttribute("count", Integer.valueOf(3));
		// Each Entry attribute becomes an element whose xsi:type comes from its Java class:
		// Integer gives xsd:int, String gives xsd:string.
		String soap = SOAPUtils.createSOAPString("urn:Quote", Arrays.asList(ENC), "getQuote", args);
		assertTrue(soap, soap.contains("<count xsi:type=\"xsd:int\">3</count>"));
		assertTrue(soap, soap.contains("<symbol xsi:type=\"xsd:string\">ABC</symbol>"));

		// Parsing the built envelope gives back the operation name and the values with their Java
		// types.
		SoapRequest r = new SoapRequest(soap);
		assertEquals("getQuote", r.getOperationName());
		assertEquals(Integer.valueOf(3), r.getOperationInput().getObject("count"));
		assertEquals("ABC", r.getOperationInput().getObject("symbol"));

		// a parameter without xsi:type after a typed one: refused, not typed as the one before
		String env = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<SOAP-ENV:Body><q:getQuote xmlns:q=\"urn:Quote\"><count xsi:type=\"xsd:int\">3</count><symbol>ABC</symbol>"
			+ "</q:getQuote></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		assertNull(new SoapRequest(env).getOperationName());
		// an envelope in another namespace
		assertNull(new SoapRequest(env.replace("soap/envelope/", "other/")).getOperationName());
		// values that do not parse as their declared type
		assertNull(new SoapRequest(env.replace("<symbol>", "<symbol xsi:type=\"xsd:boolean\">")).getOperationName());
		assertNull(new SoapRequest(env.replace("<symbol>", "<symbol xsi:type=\"xsd:dateTime\">")).getOperationName());
		assertNull(new SoapRequest(env.replace(">3<", ">x<").replace("<symbol>", "<symbol xsi:type=\"xsd:string\">")).getOperationName());
		// an empty body
		assertNull(new SoapRequest(env.substring(0, env.indexOf("<q:")) + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getOperationName());

		// A SoapResponse made from a string builds a fault with faultcode Client and that string
		// as faultstring.
		String fault = (String) new SoapResponse("x").getOperationOutput();
		// Fault in the envelope's namespace, its children unqualified
		assertTrue(fault, fault.contains("<Body><Fault><faultcode xmlns=\"\">Client</faultcode><faultstring xmlns=\"\">x</faultstring></Fault>"));
	}

	@Test
	public void xsdMapping() throws Exception
	{
		// Type names match regardless of case, "1" is true, and INF maps to positive infinity;
		// dateTime takes both the full and the date-only form, and anyType returns the text
		// unchanged.
		assertEquals(Integer.valueOf(3), new JavaXSDMap("int", "3").getObject());
		assertEquals(Boolean.TRUE, new JavaXSDMap("BOOLEAN", "1").getObject());
		assertEquals(Double.valueOf(Double.POSITIVE_INFINITY), new JavaXSDMap("double", "INF").getObject());
		assertTrue(new JavaXSDMap("dateTime", "2001-12-20T11:28:55Z").getObject() instanceof Date);
		assertTrue(new JavaXSDMap("dateTime", "2001-12-20").getObject() instanceof Date);
		assertEquals("x", new JavaXSDMap("anyType", "x").getObject());
		assertEquals("-INF", new JavaXSDMap(Double.valueOf(Double.NEGATIVE_INFINITY)).getSerialized());
		JavaXSDMap date = new JavaXSDMap(new Date(0));
		assertEquals("dateTime", date.getXSDType());
		// The serialized date has no zone and uses the default time zone, so the expected text is
		// built with the same pattern instead of a literal.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(0)), date.getSerialized());
		assertEquals("long", JavaXSDMap.getXSDTypeByJavaType("java.lang.Long"));
		try
		{
			// BigDecimal has no XSD mapping, and the constructor reports that as
			// ClassCastException.
			new JavaXSDMap(new BigDecimal(1));
			fail("unmapped class serialized");
		}
		catch (ClassCastException e)
		{
		}
	}

	/** The class's main() reads d:/wsdl docs/airport.wsdl relative to its working directory. */
	@Test
	public void wsdlMainInChildJvm() throws Exception
	{
		// The path is created under the temp directory, and the child JVM runs there, so main
		// finds airport.wsdl through its relative path.
		File dir = Files.createTempDirectory("wsdlmain").toFile();
		File docs = new File(dir, "d:/wsdl docs");
		docs.mkdirs();
		quoteWsdl(docs, 8089).renameTo(new File(docs, "airport.wsdl"));
		// Uses the running JVM's java binary and classpath, so the child sees the same classes as
		// the test.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), WsdlSoapDefinitionImpl.class.getName());
		pb.directory(dir);
		// Merging stderr into stdout lets a single read drain the process, so it cannot block on a
		// full error pipe; the output is read before waitFor for the same reason.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("Name: getQuote\n"));
		assertTrue(out, out.contains("Input Namespace: urn:Quote\n"));
		assertTrue(out, out.contains("SOAP Action: urn:Quote#getQuote\n"));
		assertTrue(out, out.contains("Location URI: http://127.0.0.1:8089/\n"));
		// A line of equals signs follows each printed operation.
		assertTrue(out, out.contains("=====\n"));
	}
}
