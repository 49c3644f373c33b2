/*
 * Contract for a task the server sends: its message, and a run that may throw.
 */
package com.zoho.agent.task.intrface;

import com.zoho.agent.task.AgentTaskMessage;

/** A task that the server sends the agent to run. */
public interface AgentTask
{
	AgentTaskMessage getTaskMessage();

	AgentTaskResponse executeTask() throws Exception;
}
