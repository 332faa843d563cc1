// Stand-in for the definition factory of the old WSDL API: makes its Definition through wsdl4j.
package javax.wsdl.factory;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

public class DefinitionFactory
{
	private WSDLFactory factory;

	private DefinitionFactory(WSDLFactory factory)
	{
		this.factory = factory;
	}

	public static DefinitionFactory newInstance() throws WSDLException
	{
		return new DefinitionFactory(WSDLFactory.newInstance());
	}

	public Definition newDefinition()
	{
		return factory.newDefinition();
	}
}
