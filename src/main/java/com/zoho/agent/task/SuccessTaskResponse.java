/*
 * Wraps a task's result for the server. response starts as an empty object, so a task that never
 * calls setResponse still serializes.
 */
package com.zoho.agent.task;

import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import org.json.JSONObject;

/** The response of a task that ran: {"taskId", "taskType", "status": "SUCCESS", "response"}. */
public class SuccessTaskResponse implements AgentTaskResponse
{
	private final AgentTaskMessage message;
	private JSONObject response = new JSONObject();

	public SuccessTaskResponse(AgentTask task)
	{
		message = task.getTaskMessage();
	}

	public void setResponse(JSONObject response)
	{
		this.response = response;
	}

	@Override
	public String toString()
	{
		// Built fresh on each call, so a later setResponse changes the text.
		return new JSONObject().put("taskId", message.taskId).put("taskType", message.taskType).put("status", "SUCCESS").put("response", response).toString();
	}
}
