/*
 * Replacement of the WMS client library's NIONetDataProcessor, with only the member the agent calls.
 * Java-WebSocket reads and writes each connection on threads of its own, so this keeps only that
 * the set-up ran; WebSocketRequest.connect() refuses to run before it.
 */
package com.adventnet.wms.nioclient.http;

public class NIONetDataProcessor
{
	private static volatile boolean initialized = false;

	public static void initialize(int readers, int writers)
	{
		initialized = true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
}
