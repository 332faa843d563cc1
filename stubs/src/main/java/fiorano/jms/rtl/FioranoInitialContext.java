// Stand-in for fiorano.jms.rtl.FioranoInitialContext, the naming context of a vendor JMS client
// that no registry serves; its connection factories are ActiveMQ's, so a real broker carries the
// messages.
package fiorano.jms.rtl;

import java.net.InetAddress;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class FioranoInitialContext
{
	private String url = null;

	public FioranoInitialContext()
	{
	}

	/** Remembers the broker at host:port. */
	public void bind(InetAddress host, int port)
	{
		url = "tcp://" + host.getHostAddress() + ":" + port;
	}

	/** "primaryTCF" and "primaryQCF" give a factory for the bound broker. */
	public Object lookup(String name) throws NamingException
	{
		if (url == null)
			throw new NamingException("not bound");
		if (name.equals("primaryTCF") || name.equals("primaryQCF"))
			return new ActiveMQConnectionFactory(url);
		throw new NameNotFoundException(name);
	}

	public void dispose()
	{
		url = null;
	}
}
