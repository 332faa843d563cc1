// Stand-in for the SOAP address extension class of the old WSDL API: wsdl4j's SOAPAddressImpl under the old name.
package com.ibm.wsdl.extensions.soap;

public class SOAPAddress extends SOAPAddressImpl
{
}
