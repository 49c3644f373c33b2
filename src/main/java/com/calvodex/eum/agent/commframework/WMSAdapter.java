/*
 * Links the WMS connection to the agent: startup and reconnect call DMSClient, and incoming
 * command messages are handled one after another, in list order, on the calling thread.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;
import com.zoho.zr.agent.communication.ZRAgentMessageProcessor;

import java.util.ArrayList;
import java.util.Hashtable;

/** Joins the WMS connection to the agent: starts it, restarts it, and hands its commands on. */
public class WMSAdapter
{
	public static void initialize() throws Exception
	{
		DMSClient.initializeConnectivity();
	}

	public static void processReconnectRequest(String reason) throws Exception
	{
		EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT ] " + reason);
		// The old connection is stopped before a new one opens; an exception while stopping
		// propagates and skips the restart.
		DMSClient.StopConnectivity();
		DMSClient.initializeConnectivity();
	}

	/** Hands each message that carries a REQUEST_CMD to a new ZRAgentMessageProcessor. */
	public static void handleWmsEvent(ArrayList messages)
	{
		for(Object message : messages)
		{
			Object msg = ((Hashtable) message).get("msg");
			// Skips messages whose msg is not a table or has no REQUEST_CMD, such as frames that
			// carry only an mtype. An element that is not a Hashtable throws ClassCastException on
			// the line above.
			if(msg instanceof Hashtable && ((Hashtable) msg).get("REQUEST_CMD") != null)
			{
				new ZRAgentMessageProcessor((Hashtable) message).handleMessage();
			}
		}
	}
}
