// Stand-in for javax.wsdl.QName of the old WSDL API: wsdl4j uses javax.xml.namespace.QName.
package javax.wsdl;

public class QName extends javax.xml.namespace.QName
{
	public QName(String namespaceURI, String localPart)
	{
		super(namespaceURI, localPart);
	}
}
