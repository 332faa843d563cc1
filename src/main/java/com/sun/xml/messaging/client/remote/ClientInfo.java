/*
 * Holds the method, endpoint and callback URL read from a ClientInfo header by
 * MessageUtil.processClientInfoMessage; the values are fixed at construction.
 */
package com.sun.xml.messaging.client.remote;

public class ClientInfo
{
	String method;
	String endPoint;
	String callBackURL;

	public ClientInfo (String method,
					   String endPoint,
					   String callBackURL)
	{
		this.method = method;
		this.endPoint = endPoint;
		this.callBackURL =callBackURL;	
	}
	public String getCallBackURL ()
	{
		return callBackURL;
	}
	public String getEndpoint ()
	{
		return endPoint;
	}
	public String getMethod ()
	{
		return method;
	}
}
