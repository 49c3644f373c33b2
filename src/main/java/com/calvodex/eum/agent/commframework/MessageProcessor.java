/*
 * Base for command handlers: the constructor takes the msg table and its REQUEST_CMD out of the
 * received message, and subclasses answer in handleMessage.
 */
package com.calvodex.eum.agent.commframework;

import java.util.Hashtable;
import java.util.Properties;

/** Handles one command message from the server: {"msg": {"REQUEST_CMD": .., ..}}. */
public abstract class MessageProcessor
{
	protected Hashtable keyvaluemsg = null;
	protected String requestCmd = null;

	public MessageProcessor(Hashtable message)
	{
		// A message without a msg entry throws NullPointerException on the next line, so callers
		// filter such messages first.
		keyvaluemsg = (Hashtable) message.get("msg");
		requestCmd = (String) keyvaluemsg.get("REQUEST_CMD");
	}

	public abstract Properties handleMessage();
}
