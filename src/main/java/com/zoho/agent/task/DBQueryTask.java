/*
 * Runs one SQL query from a task message and turns the result set into JSON. Errors from
 * connecting or querying propagate to the caller of executeTask instead of becoming a response.
 */
package com.zoho.agent.task;

import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the task's query, as given, on the database at its JDBC url; the response holds the columns and rows. */
public class DBQueryTask implements AgentTask
{
	public static final String TYPE = "DBQUERY";
	private final AgentTaskMessage message;

	public DBQueryTask(AgentTaskMessage message)
	{
		this.message = message;
	}

	@Override
	public AgentTaskMessage getTaskMessage()
	{
		return message;
	}

	@Override
	public AgentTaskResponse executeTask() throws Exception
	{
		JSONObject params = message.params;
		// url and query are required, since getString throws without them, while user and password
		// are optional. The resources close in reverse order even when a step fails.
		try(Connection connection = DriverManager.getConnection(params.getString("url"), params.optString("dbuser"), params.optString("dbpw"));
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(params.getString("query")))
		{
			ResultSetMetaData meta = rs.getMetaData();
			JSONArray columns = new JSONArray();
			// JDBC columns count from 1. Labels are used, so a column aliased AS total appears as
			// total.
			for(int i = 1; i <= meta.getColumnCount(); i++)
			{
				columns.put(meta.getColumnLabel(i));
			}
			JSONArray rows = new JSONArray();
			while(rs.next())
			{
				JSONArray row = new JSONArray();
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					Object value = rs.getObject(i);
					// Keeps the row width and the JSON types: null becomes JSON null, numbers and
					// booleans stay as they are, and anything else becomes its toString text. For
					// example, (42, null, 'abc') gives [42,null,"abc"].
					row.put(value == null ? JSONObject.NULL : value instanceof Number || value instanceof Boolean ? value : value.toString());
				}
				rows.put(row);
			}
			SuccessTaskResponse response = new SuccessTaskResponse(this);
			response.setResponse(new JSONObject().put("columns", columns).put("rows", rows));
			return response;
		}
	}

	@Override
	public String toString()
	{
		return "DBQueryTask " + message.taskId + " on " + message.params.optString("url");
	}
}
