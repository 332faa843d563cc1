/*
 * Holds provider and client settings and hands them to each new ProviderConnectionImpl. Call
 * setProviderData and setClientData before createConnection. The values are copied when a
 * connection is created, so later changes don't reach existing connections, and any field left
 * unset is passed on as null.
 */
package com.sun.xml.messaging.client.remote;

import java.io.Serializable;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderConnectionFactory;

public class ProviderConnectionFactoryImpl extends ProviderConnectionFactory implements Serializable
{
	private String uri;
	private String url;
	String endpoint;
	String callBackURL;

	public ProviderConnectionFactoryImpl ()
	{
	}	

	public ProviderConnection createConnection ()
		throws JAXMException
	{
		return new ProviderConnectionImpl(uri,url,endpoint,callBackURL);
	} 
	public String getCallbackURL ()
	{
		return callBackURL;
	}
	public String getEndpoint ()
	{
		return endpoint;
	}
	public String getProviderURI ()
	{
		return(uri);
	}
	public String getProviderURL ()
	{
		return(url);
	}
	public void setClientData(String endpoint,
		String callBackURL)
	{
		this.endpoint = endpoint;
		this.callBackURL = callBackURL;	
	}

	public void setProviderData (String uri, String url)
	{
		this.uri = uri;
		this.url = url;
	}
}
