// Stand-in for com.sun.net.ssl.internal.ssl.Provider, gone from the JDK. It is named "SunJSSE",
// which the JDK already holds, so Security.addProvider returns -1 and changes nothing.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider
{
	public Provider()
	{
		super("SunJSSE", "1.0", "Stand-in for the old JSSE provider; the JDK's own SunJSSE does the work");
	}
}
