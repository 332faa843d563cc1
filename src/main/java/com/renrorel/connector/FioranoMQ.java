package com.renrorel.connector;

import fiorano.jms.rtl.FioranoInitialContext;

import java.net.InetAddress;
import java.util.StringTokenizer;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * This is a JMS interface implementation specifically using the
 * FioranoMQ API
 **/

public class FioranoMQ extends rscJMSConnector {

	public TopicConnectionFactory getFactory(String hostAndPort, String ext)
		throws Exception
	{

		// hostAndPort must be "host:port". Without a colon the second nextToken throws
		// NoSuchElementException, and anything after a second colon is ignored.
		StringTokenizer st = new StringTokenizer(hostAndPort,":");
		String host = st.nextToken();
		String port = st.nextToken();
		FioranoInitialContext ctx = new FioranoInitialContext();
		// A non-numeric port throws NumberFormatException and an unknown host throws
		// UnknownHostException. Both reach the caller.
		ctx.bind(InetAddress.getByName(host),Integer.parseInt(port));
		TopicConnectionFactory rc = (TopicConnectionFactory) ctx.lookup("primaryTCF");

		// Release the context once the factory has been looked up, as getQFactory does
		ctx.dispose();
		return rc;
	}

	public QueueConnectionFactory getQFactory(String hostAndPort, String ext)
		throws Exception
	{

		QueueConnectionFactory rc=null;

		// Same "host:port" parsing rules as getFactory.
		StringTokenizer st = new StringTokenizer(hostAndPort,":");
		String host = st.nextToken();
		String port = st.nextToken();
		FioranoInitialContext ctx = new FioranoInitialContext();
		ctx.bind(InetAddress.getByName(host),Integer.parseInt(port));
		rc =  (QueueConnectionFactory) ctx.lookup("primaryQCF");

		// Release the context once the factory has been looked up
		ctx.dispose();
		return rc;

	}

	public String getVersion() {
		StringBuffer buf = new StringBuffer();
		buf.append("$Revision: 1.6 $")
		   .append("\n")
		   .append("$Date: 2002/02/26 15:37:59 $");
		return buf.toString();
	}

}
