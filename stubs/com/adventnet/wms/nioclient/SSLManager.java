/*
 * Replacement of the WMS client library's SSLManager, with only the members the agent calls:
 * the TLS set-up for wss connections, on the JVM's default SSL context (its trust store).
 */
package com.adventnet.wms.nioclient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public class SSLManager
{
	private static final Set<String> validDomains = new HashSet<String>();
	private static SSLContext context = null;

	/** The hosts that wss connections may go to, comma separated. */
	public static void setValidDomains(String domains)
	{
		validDomains.addAll(Arrays.asList(domains.split(",")));
	}

	public static void initializeClientManager() throws Exception
	{
		context = SSLContext.getDefault();
	}

	/** The socket factory for a wss connection to host; a host outside the valid domains is refused. */
	public static SSLSocketFactory getSocketFactory(String host) throws SSLException
	{
		if(context == null)
		{
			throw new SSLException("SSL client manager is not initialized");
		}
		if(!validDomains.contains(host))
		{
			throw new SSLException("Host " + host + " is not a valid domain");
		}
		return context.getSocketFactory();
	}
}
