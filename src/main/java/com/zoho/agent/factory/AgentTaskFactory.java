/*
 * Maps a task message to its AgentTask. DBQUERY is the only known type; any other type, including
 * a null one, throws IllegalArgumentException.
 */
package com.zoho.agent.factory;

import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.DBQueryTask;
import com.zoho.agent.task.intrface.AgentTask;

/** Gives the task for a task message's type. */
public class AgentTaskFactory
{
	public static AgentTask getAgentTask(AgentTaskMessage message)
	{
		if(DBQueryTask.TYPE.equals(message.taskType))
		{
			return new DBQueryTask(message);
		}
		throw new IllegalArgumentException("Unknown task type : " + message.taskType);
	}
}
