/*
 * Converts between SOAP 1.1 RPC-encoded XML and SOAPParam lists with the SAAJ API. parseSOAP reads
 * an envelope, checks its namespace and encoding style, takes the first body element as the
 * operation and turns each child into a SOAPParam from its xsi:type and xsi:null attributes. The
 * createSOAPString methods go the other way: an Entry's attributes become SOAPParams,
 * createSOAPMessage builds the envelope and operation element, addParams writes one typed child
 * per parameter, and the message is serialized with an XML declaration prepended. Fault messages
 * take the same write path. Errors are printed rather than thrown, so callers see only a null
 * result.
 */
package com.renrorel.webService.soap;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;


public class SOAPUtils {
	
	/**
	 * The 1999 and 2001 schema namespaces are both accepted when parsing; only the 2001 ones are
	 * declared in written messages.
	 */
	private static final String XML_SCHEMA_INSTANCE_1999_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance";
	private static final String XML_SCHEMA_INSTANCE_2001_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XML_SCHEMA_1999_NAMESPACE = "http://www.w3.org/1999/XMLSchema";
	private static final String XML_SCHEMA_2001_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	private static final String XSI_PREFIX = "xsi";
	private static final String XSD_PREFIX = "xsd"; 
	/**
	 * Prefix bound on the written operation element to the caller's service namespace.
	 */
	private static final String OPERATION_NAMESPACE_PREFIX = "opNS";
	private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Prepended to every message serialized by createSOAPString and createSOAPFaultString.
	 */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String SOAP_ENCODING_STYLE_ATTRIBUTE = "encodingStyle";

	/**
	 * Adds to params one SOAPParam per child of the first body element, in document order, and
	 * returns that element's local name. params must be non-null and is not cleared first; on any
	 * failure the method returns null, but parameters added before the failure stay in params.
	 */
	static public String parseSOAP(String xml, Vector params) {
		String operationName = null;
		
		try {
			
			MessageFactory mf = MessageFactory.newInstance();
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", "text/xml");
			
			SOAPMessage message = mf.createMessage(headers, new StringBufferInputStream(xml));
		    SOAPEnvelope soapEnv = message.getSOAPPart().getEnvelope();
		    
		    if ( isSOAPEnvelopeValid(soapEnv)) {
			    Iterator it = soapEnv.getBody().getChildElements();
			    SOAPElement operationEl = null;
			    
			    if (it.hasNext()) {
			    	operationEl = (SOAPElement) it.next();
			    	// The name is taken before any parameter is checked, which is why every catch
			    	// block below resets it to null.
			    	operationName = operationEl.getElementName().getLocalName();
			    }
			    
			    // Only the first body child is treated as the operation; any further body elements
			    // are ignored. An empty body is refused here.
			    if (operationEl != null && isOperationEncodingSupported(operationEl) ) {
			    	SOAPElement paramEl = null;
			    	String paramType = null;
			    	Name paramElName = null;
			    	Name attrName = null;
			    	String attrValue = null;
			    	int colonIdx = -1;
			    	boolean nullAttrFound = false;
			    	boolean isNull = false;
			    	
				    it = operationEl.getChildElements();

				    while (it.hasNext()) {
				    	paramEl = (SOAPElement) it.next();
				    	paramElName = paramEl.getElementName();

				    	Iterator attrIt = paramEl.getAllAttributes();
				    	// Per-parameter state is reset for each child so a type or null flag never
				    	// carries over to the next element.
				    	isNull = false;
				    	paramType = null;
				    	nullAttrFound = false;
				    	
				    	// The scan stops once both an xsi:type and an xsi:null attribute have been
				    	// seen; any later attribute of either kind is then ignored.
				    	while (attrIt.hasNext() && (paramType == null || nullAttrFound == false)) {
				    		attrName = (Name) attrIt.next();
				    		
				    		// Only an attribute named type in one of the two schema-instance
				    		// namespaces counts; a type attribute in any other namespace is
				    		// skipped.
				    		if (attrName.getLocalName().equals("type") && 
				    			( attrName.getURI().equals(XML_SCHEMA_INSTANCE_1999_NAMESPACE) ||
				    			attrName.getURI().equals(XML_SCHEMA_INSTANCE_2001_NAMESPACE) )
				    		){
				    			attrValue = paramEl.getAttributeValue(attrName);
				    			// A prefixed value such as xsd:int gives type int and prefix xsd;
				    			// an unprefixed value is taken whole and its namespace is not
				    			// checked.
				    			colonIdx = attrValue.indexOf(":");
				    			
				    			String attrNamespace = null;
				    			String attrNamespacePrefix = null;
				    			
				    			if (colonIdx != -1) {
				    				paramType = attrValue.substring(colonIdx + 1);
				    				attrNamespacePrefix = attrValue.substring(0, colonIdx);
				    			}
				    			else {
				    				paramType = attrValue;
				    				attrNamespacePrefix = null;
				    			}

				    			if (attrNamespacePrefix != null) {
				    				
				    				// The prefix is looked up on the parameter element, then the
				    				// operation element, then the envelope; if all three return
				    				// null the request is rejected.
				    				attrNamespace = paramEl.getNamespaceURI(attrNamespacePrefix);
				    				
				    				if (attrNamespace == null) {
				    					attrNamespace = operationEl.getNamespaceURI(attrNamespacePrefix);
				    					
					    				if (attrNamespace == null) {
					    					attrNamespace = soapEnv.getNamespaceURI(attrNamespacePrefix);
					    					
						    				if (attrNamespace == null) {
						    					throw new SOAPException("Invalid SOAP: namespace prefix '" + attrNamespacePrefix + "' is undefined.");
						    				}
					    				}
				    				}
				    				
				    				// The empty branch accepts any of the four schema namespaces;
				    				// any other namespace raises an unknown-type error.
				    				if ((attrNamespace.equals(XML_SCHEMA_INSTANCE_1999_NAMESPACE) ||
				    					 attrNamespace.equals(XML_SCHEMA_INSTANCE_2001_NAMESPACE) || 
				    					 attrNamespace.equals(XML_SCHEMA_1999_NAMESPACE) ||
				    					 attrNamespace.equals(XML_SCHEMA_2001_NAMESPACE) ) ) {
				    					
				    				}
				    				else {
				    					throw new SOAPException(attrNamespace + ":" + paramType + " is an unknown type." );
				    				}
				    			}
				    		}
				    		else if (attrName.getLocalName().equals("null") && 
				    			( attrName.getURI().equals(XML_SCHEMA_INSTANCE_1999_NAMESPACE) ||
				    			attrName.getURI().equals(XML_SCHEMA_INSTANCE_2001_NAMESPACE) )
				    		){
				    			nullAttrFound = true;
				    			
				    			// Only the exact value "1" marks the parameter null; "true" or "0"
				    			// leave isNull false.
				    			if (paramEl.getAttributeValue(attrName).equals("1")) {
				    				isNull = true;
				    			}
				    		}
				    	}
				    	
				    	SOAPParam soapParam = null;

				    	// Every parameter must carry an xsi:type; one untyped element aborts the
				    	// whole parse.
				    	if (paramType == null) {
							throw new SOAPException("Element '" + paramElName.getLocalName() + "' is of an unknown type." );
				    	}
				    	else if (isNull) {
					    	// A null parameter passes no text, so its SOAPParam keeps a null map
					    	// and getValue returns null.
					    	soapParam = new SOAPParam( paramElName.getLocalName(), paramType, null );
				    	}
				    	else {
				    		// The element text goes to SOAPParam with the bare type name, e.g.
				    		// "int" from xsi:type="xsd:int", and a value that does not parse ends
				    		// up in the SOAPParamException catch below.
				    		soapParam = new SOAPParam( paramElName.getLocalName(), paramType, paramEl.getValue() );
						}

				    	params.add(soapParam);
				    }
			    }
			    else {
			    	throw new SOAPException("SOAP operation encoding is not supported." );
			    }
		    }
		    else {
		    	throw new SOAPException("SOAP Envelope is not valid." );
		    }
		}
		catch (SOAPException soapEx) {
			// Each failure kind is printed and turned into a null operation name; nothing is
			// rethrown.
			System.out.println("SOAP error: " + soapEx.toString()	);
			System.out.println("Error message: " + soapEx.getMessage() );
			soapEx.printStackTrace();
		    operationName = null;
		}
		catch ( java.io.IOException ioEx) {
			System.out.println("IO error: " + ioEx.toString()	);
		    ioEx.printStackTrace();
		    operationName = null;
		}
		catch (SOAPParamException soapParEx) {
			System.out.println("IO error: " + soapParEx.toString()	);
		    soapParEx.printStackTrace();
		    operationName = null;
		}
		
		return operationName;
	}

	/**
	 * Builds one SOAPParam per attribute of arg from its first value only (index 0) and joins the
	 * encoding styles before delegating to the Vector overload.
	 */
	static public String createSOAPString(String serviceNameSpace, List encodingStyleList, String operationName, Entry arg) {
		Vector fields = new Vector();
		
		String[] attrNames = arg.getAttributeNames(); 
		Attribute attr = null;
		
		for (int i=0; i < attrNames.length; i++) {
			
			attr = arg.getAttribute(attrNames[i]);
			fields.add(new SOAPParam(attrNames[i], attr.getValue(0)));
		}

		String encodingStyle = "";
		
		// Joins with single spaces, e.g. a list [A, B] gives "A B" and an empty list gives an
		// empty string.
		for (int i=0; i < encodingStyleList.size(); i++) {
			if (i == 0) {
				encodingStyle += encodingStyleList.get(i); 
			}
			else {
				encodingStyle += " " + encodingStyleList.get(i); 
			}
		}
		
		return createSOAPString(serviceNameSpace, encodingStyle, operationName, fields);
	}
	
	/**
	 * Returns the serialized message with XML_DECLARATION in front, or null when building or
	 * writing fails.
	 */
	static public String createSOAPString(String serviceNameSpace, String encodingStyle, String operationName, Vector fields) {
		String soapString = null;
		
		try {
			SOAPMessage soapMessage = createSOAPMessage(serviceNameSpace, encodingStyle, operationName, fields);

			if (soapMessage != null) {
				
				java.io.ByteArrayOutputStream op = new ByteArrayOutputStream();
				soapMessage.writeTo(op);
				// ByteArrayOutputStream.toString decodes the bytes with the platform default
				// charset.
				soapString = op.toString();

				soapString = XML_DECLARATION + soapString;

			}
		}
		catch ( java.io.IOException ioEx) {
			System.out.println("IO error: " + ioEx.toString()	);
		    ioEx.printStackTrace();
			soapString = null;
		}
		catch (SOAPException soapEx) {
			System.out.println("SOAP error: " + soapEx.toString()	);
			System.out.println("Error message: " + soapEx.getMessage() );
			soapEx.printStackTrace();
			soapString = null;
		}
		
		return soapString;
	}

	/**
	 * Serializes a fault message the same way createSOAPString does, returning null on failure.
	 */
	static public String createSOAPFaultString(String faultCode, String faultString, Object errorObject) {
		String soapString = null;
		
		try {
			SOAPMessage soapMessage = createSOAPFaultMessage(faultCode, faultString, errorObject);

			if (soapMessage != null) {
				
				java.io.ByteArrayOutputStream op = new ByteArrayOutputStream();
				soapMessage.writeTo(op);
				soapString = op.toString() ;

				soapString = XML_DECLARATION + soapString;

			}
		}
		catch ( java.io.IOException ioEx) {
			System.out.println("IO error: " + ioEx.toString()	);
		    ioEx.printStackTrace();
			soapString = null;
		}
		catch (SOAPException soapEx) {
			System.out.println("SOAP error: " + soapEx.toString()	);
			System.out.println("Error message: " + soapEx.getMessage() );
			soapEx.printStackTrace();
			soapString = null;
		}
		
		return soapString;
	}

	/**
	 * Appends one child per SOAPParam under the operation element, in vector order: an xsi:type
	 * attribute of "xsd:" plus the param's type, then either its serialized text or xsi:null="1"
	 * when toSOAP returns null. The xsi and xsd prefixes depend on the declarations
	 * createSOAPMessage adds to the envelope before calling this.
	 */
	protected static void addParams(SOAPElement serviceNameSE, SOAPEnvelope soapEnv, Vector fields) throws SOAPException {
		int nbrFields = fields.size();
		SOAPElement paramSE = null;
		SOAPParam sParam = null;
		
		for (int i=0; i<nbrFields; i++) {
			sParam = (SOAPParam)fields.elementAt(i);
			paramSE = serviceNameSE.addChildElement(soapEnv.createName(sParam.getName()));
			paramSE.addAttribute(soapEnv.createName(XSI_PREFIX + ":type"), XSD_PREFIX + ":" + sParam.getSOAPType());
			
			try {
				String serializedParam = sParam.toSOAP();
				
				if (serializedParam == null) {
					// Mirrors parseSOAP, which reads xsi:null with value "1" as a null parameter.
					paramSE.addAttribute(soapEnv.createName(XSI_PREFIX + ":null"), "1");
				}
				else {
					paramSE.addTextNode(serializedParam);
				}
			}
			catch (SOAPParamException spEx) {
				// A failure here is printed and the element keeps only its type attribute; the
				// remaining parameters are still written.
				spEx.printStackTrace();
			}
		}
	}

	/**
	 * Builds the message: SOAP encoding on the envelope, xsi and xsd bound to the 2001 schema
	 * namespaces, an opNS:operationName body element with opNS bound to serviceNameSpace and the
	 * given encodingStyle attribute, then the parameters. Returns null on any SOAPException.
	 */
	protected static SOAPMessage createSOAPMessage(String serviceNameSpace, String encodingStyle, String operationName, Vector fields) {
		SOAPMessage soapMsg = null;

		try {
			MessageFactory mf = MessageFactory.newInstance();
			
			SOAPMessage message = mf.createMessage();

			SOAPPart part = message.getSOAPPart();
			SOAPEnvelope soapEnv = part.getEnvelope(true);

			soapEnv.setEncodingStyle(SOAP_ENCODING_NAMESPACE);
			
			soapEnv.addAttribute(soapEnv.createName("xmlns:" + XSI_PREFIX), XML_SCHEMA_INSTANCE_2001_NAMESPACE);
			soapEnv.addAttribute(soapEnv.createName("xmlns:" + XSD_PREFIX), XML_SCHEMA_2001_NAMESPACE);
			
			Name serviceName = soapEnv.createName(OPERATION_NAMESPACE_PREFIX + ":" + operationName);
			SOAPElement serviceNameSE = soapEnv.getBody().addBodyElement(serviceName);
			
			// Declares the opNS prefix used in this element's own name.
			serviceNameSE.addAttribute(soapEnv.createName("xmlns:" + OPERATION_NAMESPACE_PREFIX), serviceNameSpace);
			
			serviceNameSE.addAttribute(soapEnv.createName(SOAP_ENCODING_STYLE_ATTRIBUTE), encodingStyle);

			addParams( serviceNameSE, soapEnv, fields);

	    	// Commits the edits to the message before it is returned and later written.
	    	message.saveChanges();

			soapMsg = message;
		}
		catch (SOAPException soapEx) {
			System.out.println("SOAP error: " + soapEx.toString()	);
			System.out.println("Error message: " + soapEx.getMessage() );
			soapEx.printStackTrace();
			soapMsg = null;
		}
		
		return soapMsg;
	}


	/**
	 * Builds a Fault body, in the SOAP envelope namespace, with only unqualified faultcode and
	 * faultstring children.
	 */
	protected static SOAPMessage createSOAPFaultMessage(String faultCode, String faultString, Object errorObject) {
		SOAPMessage soapMsg = null;

		try {
			MessageFactory mf = MessageFactory.newInstance();
			
			SOAPMessage message = mf.createMessage();

			SOAPPart part = message.getSOAPPart();
			SOAPEnvelope soapEnv = part.getEnvelope(true);

			soapEnv.setEncodingStyle(SOAP_ENCODING_NAMESPACE);
			
			soapEnv.addAttribute(soapEnv.createName("xmlns:" + XSD_PREFIX), XML_SCHEMA_2001_NAMESPACE);
			soapEnv.addAttribute(soapEnv.createName("xmlns:" + XSI_PREFIX), XML_SCHEMA_INSTANCE_2001_NAMESPACE);
			
     		Name faultName = soapEnv.createName("Fault", "", SOAP_ENVELOPE_NAMESPACE);
			SOAPBodyElement messageOp = soapEnv.getBody().addBodyElement(faultName);
			// The code is written exactly as passed, so SoapResponse's "Client" appears without a
			// namespace prefix.
			messageOp.addChildElement("faultcode").addTextNode(faultCode);
			
			messageOp.addChildElement("faultstring").addTextNode(faultString);
			
       		
	    	message.saveChanges();

	    	soapMsg = message;
		}
		catch (SOAPException soapEx) {
			System.out.println("SOAP error: " + soapEx.toString()	);
			System.out.println("Error message: " + soapEx.getMessage() );
			soapEx.printStackTrace();
			soapMsg = null;
		}
		
		return soapMsg;
	}
	
	/**
	 * Accepts an envelope in the SOAP 1.1 envelope namespace whose encodingStyle is absent or
	 * exactly SOAP_ENCODING_NAMESPACE; a list of several URIs is rejected here, whereas the
	 * operation element accepts one.
	 */
	protected static boolean isSOAPEnvelopeValid(SOAPEnvelope soapEnv) {
		boolean valid = true;

		
		if(!soapEnv.getElementName().getURI().equals(SOAP_ENVELOPE_NAMESPACE)) {
			valid = false;
		}
		else {
			String encodingStyleURI = soapEnv.getEncodingStyle();
			
			if (encodingStyleURI != null) {
				if (!encodingStyleURI.equals(SOAP_ENCODING_NAMESPACE)) {
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Accepts an operation element with no encodingStyle, an empty one, exactly
	 * SOAP_ENCODING_NAMESPACE, or a space-separated list that contains it, e.g. a two-URI list
	 * whose second entry is SOAP_ENCODING_NAMESPACE.
	 */
	protected static boolean isOperationEncodingSupported(SOAPElement operationEl) {
		String operationEncodingAttributeStyle = null;
		boolean encodingStyleSupported = true;
		
		operationEncodingAttributeStyle = operationEl.getEncodingStyle();
		
		// The empty branches accept; only the final else rejects.
		if (operationEncodingAttributeStyle == null) {
		}
		else if (operationEncodingAttributeStyle.equals("")) {
		}
		else if (operationEncodingAttributeStyle.equals(SOAP_ENCODING_NAMESPACE)) {
		}
		else if (encodingStyleContainsSoapEncodingStyle(operationEncodingAttributeStyle)) {
		}
		else {
			encodingStyleSupported = false;
		}
			
		return encodingStyleSupported;
	}
	
	/**
	 * Splits on StringTokenizer's default whitespace delimiters and reports whether any token
	 * equals SOAP_ENCODING_NAMESPACE exactly; an empty or blank string has no tokens and returns
	 * false.
	 */
	protected static boolean encodingStyleContainsSoapEncodingStyle(String encodingStyle) {
		boolean containsSoapEncodingStyle = false; 
		
		StringTokenizer encodingStyleSTE = new StringTokenizer(encodingStyle);
		String encodingStyleURI = null;
 		
		while (encodingStyleSTE.hasMoreTokens()) {
			encodingStyleURI = encodingStyleSTE.nextToken();
			
			if (encodingStyleURI.equals(SOAP_ENCODING_NAMESPACE)) {
				containsSoapEncodingStyle = true;
				break;
			}
		}
		
		return containsSoapEncodingStyle;
	}
}
