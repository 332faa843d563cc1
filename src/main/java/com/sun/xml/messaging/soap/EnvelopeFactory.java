/*
 * Supplies envelope creation through one implementation class loaded by name on first use, and
 * hands out JAXP transformers from a single shared TransformerFactory.
 */
package com.sun.xml.messaging.soap;

import javax.xml.soap.SOAPException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public abstract class EnvelopeFactory {

	/**
	 * Loaded reflectively, so this class needs a public no-argument constructor.
	 */
	final static String ENV_FACTORY =
		"com.sun.xml.messaging.soap.dom4j.EnvelopeFactoryImpl";	
	
	static EnvelopeFactory factory = null;
	static TransformerFactory transformerFactory = null;
	
	protected EnvelopeFactory() {
		super();
	}
	
	public abstract Envelope createEnvelope() 
		throws SOAPException;
	
	public abstract Envelope createEnvelope(Source source)
		throws SOAPException;
		
	public static EnvelopeFactory getInstance() {
		// If loading fails, the error is printed and null is returned; the next call tries again
		// because factory is still null.
		if (factory == null) {
			try {
				factory = (EnvelopeFactory) Class.forName (ENV_FACTORY).newInstance();
			} catch (Throwable t) {
				System.err.println ("Unable to create EnvelopeFactory instance" + 
				    ENV_FACTORY);
				t.printStackTrace();
			}
		}
		return factory;
		
	}
	
	/**
	 * The TransformerFactory is created once; each call gets a new Transformer, or null if
	 * configuration fails.
	 */
	public static Transformer newTransformer() {
		Transformer t = null;
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
		}
		
		try {
			t = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException tex) {
			System.err.println ("Unable to create a JAXP transformer");
			tex.printStackTrace();
		}
		return t;
	}
}
