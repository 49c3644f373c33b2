/*
 * Redeclares toString so that the response's text is its serialized form.
 */
package com.zoho.agent.task.intrface;

/** A task's result; its text is what goes to the server's task response URL. */
public interface AgentTaskResponse
{
	String toString();
}
