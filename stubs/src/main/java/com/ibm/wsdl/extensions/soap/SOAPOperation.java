// Stand-in for the SOAP operation extension class of the old WSDL API: wsdl4j's SOAPOperationImpl under the old name.
package com.ibm.wsdl.extensions.soap;

public class SOAPOperation extends SOAPOperationImpl
{
}
