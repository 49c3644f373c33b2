/*
 * Replacement of the WMS client library's SelectorPoolFactory, with only the members the agent calls.
 * Java-WebSocket runs each connection on threads of its own, so this keeps only which ports were
 * set up; WebSocketRequest.connect() refuses a port that was not.
 */
package com.adventnet.wms.nioclient.http;

import java.util.HashMap;
import java.util.Map;

public class SelectorPoolFactory
{
	private static final Map<Integer, Integer> selectors = new HashMap<Integer, Integer>();

	public static synchronized void init(int port, int selectorCount)
	{
		selectors.put(port, selectorCount);
	}

	/** The last two numbers tune the original library's selectors, which this replacement has not. */
	public static void init(int port, int selectorCount, int unused1, int unused2)
	{
		init(port, selectorCount);
	}

	public static synchronized boolean isInitialized(int port)
	{
		return selectors.containsKey(port);
	}
}
