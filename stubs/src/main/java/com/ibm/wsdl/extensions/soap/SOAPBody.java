// Stand-in for the SOAP body extension class of the old WSDL API: wsdl4j's SOAPBodyImpl under the old name.
package com.ibm.wsdl.extensions.soap;

public class SOAPBody extends SOAPBodyImpl
{
}
