// Stand-in for the static WSDL reader of the old WSDL API: reads through wsdl4j, with the SOAP
// extensions mapped to the stand-in classes of com.ibm.wsdl.extensions.soap that the code casts to.
package com.ibm.wsdl.xml;

import com.ibm.wsdl.extensions.soap.SOAPAddress;
import com.ibm.wsdl.extensions.soap.SOAPBinding;
import com.ibm.wsdl.extensions.soap.SOAPBody;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap.SOAPOperation;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;

public class WSDLReader
{
	private static boolean verbose = true;

	public static void setVerbose(boolean v)
	{
		verbose = v;
	}

	public static Definition readWSDL(String contextURI, String wsdlURI) throws WSDLException
	{
		WSDLFactory factory = WSDLFactory.newInstance();
		javax.wsdl.xml.WSDLReader reader = factory.newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", verbose);
		ExtensionRegistry reg = factory.newPopulatedExtensionRegistry();
		reg.mapExtensionTypes(Port.class, SOAPConstants.Q_ELEM_SOAP_ADDRESS, SOAPAddress.class);
		reg.mapExtensionTypes(Binding.class, SOAPConstants.Q_ELEM_SOAP_BINDING, SOAPBinding.class);
		reg.mapExtensionTypes(BindingOperation.class, SOAPConstants.Q_ELEM_SOAP_OPERATION, SOAPOperation.class);
		reg.mapExtensionTypes(BindingInput.class, SOAPConstants.Q_ELEM_SOAP_BODY, SOAPBody.class);
		reg.mapExtensionTypes(BindingOutput.class, SOAPConstants.Q_ELEM_SOAP_BODY, SOAPBody.class);
		reader.setExtensionRegistry(reg);
		return reader.readWSDL(contextURI, wsdlURI);
	}
}
