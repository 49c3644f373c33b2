/*
 * Immutable parsed task message; the private constructor leaves deserializeTaskMessage as the only
 * way to build one.
 */
package com.zoho.agent.task;

import org.json.JSONObject;

/** A task message: {"taskId": .., "taskType": .., "params": {..}}. */
public class AgentTaskMessage
{
	public final String taskId;
	public final String taskType;
	public final JSONObject params;

	private AgentTaskMessage(String taskId, String taskType, JSONObject params)
	{
		this.taskId = taskId;
		this.taskType = taskType;
		this.params = params;
	}

	public static AgentTaskMessage deserializeTaskMessage(String message)
	{
		JSONObject json = new JSONObject(message);
		// Malformed JSON or a missing taskType throws JSONException; a missing params becomes an
		// empty object.
		return new AgentTaskMessage(json.optString("taskId"), json.getString("taskType"), json.optJSONObject("params", new JSONObject()));
	}
}
