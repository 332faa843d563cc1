// Stand-in for the static WSDL writer of the old WSDL API: writes through wsdl4j.
package com.ibm.wsdl.xml;

import java.io.OutputStream;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;

public class WSDLWriter
{
	public static void writeWSDL(Definition def, OutputStream out) throws WSDLException
	{
		// wsdl4j's writer flushes the stream and leaves it open
		WSDLFactory.newInstance().newWSDLWriter().writeWSDL(def, out);
	}
}
