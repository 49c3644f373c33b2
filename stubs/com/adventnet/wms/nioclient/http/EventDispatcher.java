/*
 * Replacement of the WMS client library's EventDispatcher, with only the member the agent calls:
 * the threads that the listener's calls run on. Each connection keeps to one thread, so its
 * events arrive in order.
 */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher
{
	private static ExecutorService[] threads = null;

	public static synchronized void initialize(int count)
	{
		threads = new ExecutorService[count];
		for(int i = 0; i < count; i++)
		{
			threads[i] = Executors.newSingleThreadExecutor();
		}
	}

	/** Runs the event on the thread of the connection it comes from. */
	public static synchronized void dispatch(Object connection, Runnable event)
	{
		if(threads == null)
		{
			throw new IllegalStateException("EventDispatcher is not initialized");
		}
		threads[Math.floorMod(connection.hashCode(), threads.length)].execute(event);
	}
}
