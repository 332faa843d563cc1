// Stand-in for the SOAP binding extension class of the old WSDL API: wsdl4j's SOAPBindingImpl under the old name.
package com.ibm.wsdl.extensions.soap;

public class SOAPBinding extends SOAPBindingImpl
{
}
