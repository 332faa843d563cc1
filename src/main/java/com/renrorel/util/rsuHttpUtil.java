package com.renrorel.util;

/**
 * HTTP status lines and headers for the admin server. Each line ends in CRLF; the blank line
 * that ends the headers is left to the caller.
 */
public class rsuHttpUtil
{
	public static String requestOK()
	{
		return "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n";
	}

	public static String fileNotFound()
	{
		return "HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\n";
	}

	public static String authenticationRequest()
	{
		return "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"Admin Server\"\r\nContent-Type: text/html\r\n";
	}
}
