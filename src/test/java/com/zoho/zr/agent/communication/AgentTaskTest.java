package com.zoho.zr.agent.communication;

import static org.junit.Assert.assertFalse;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.zoho.zr.agent.Harness;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs task commands in this JVM, through WMSAdapter and ZRAgentMessageProcessor, as a WMS frame is handled. */
public class AgentTaskTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
	 * Without it, the table created in createTable would be lost when that connection closes, and
	 * the task's own connection would open an empty database.
	 */
	private static final String DB = "jdbc:h2:mem:tasks;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void createTable() throws Exception
	{
		Harness.inProcessHome();
		try(Connection connection = DriverManager.getConnection(DB, "sa", ""))
		{
			// H2 stores unquoted identifiers in upper case, which is why the expected response
			// lists its columns as "ID" and "NAME".
			connection.createStatement().execute("CREATE TABLE fruit(id INT, name VARCHAR(20)); INSERT INTO fruit VALUES (1, 'apple'), (2, 'pear')");
		}
	}

	private static void handle(String requestCmd, String taskId, String taskType, String query)
	{
		// The task connects with the same URL, user "sa" and empty password as createTable, so it
		// sees the same named in-memory database.
		JSONObject params = new JSONObject().put("url", DB).put("dbuser", "sa").put("dbpw", "").put("query", query);
		String task = new JSONObject().put("taskId", taskId).put("taskType", taskType).put("params", params).toString();
		WMSAdapter.handleWmsEvent((ArrayList) HttpDataWraper.getObject(Harness.command(requestCmd, "MSG", task)));
	}

	@Test
	public void queryTaskResponseReachesServer() throws Exception
	{
		handle("ZRAGENTTASK", "query-1", "DBQUERY", "SELECT id, name FROM fruit ORDER BY id");
		// The expected text is the exact JSON tail of the result, so column order, row order
		// (fixed by ORDER BY id), the taskId and the SUCCESS status must all match.
		Harness.standIn().await("\"response\":{\"columns\":[\"ID\",\"NAME\"],\"rows\":[[1,\"apple\"],[2,\"pear\"]]},\"taskId\":\"query-1\",\"status\":\"SUCCESS\"}", 0, 10);
	}

	@Test
	public void failingTaskPostsNothing() throws Exception
	{
		handle("ZRAGENTTASK", "unknown-type", "NOSUCHTYPE", "SELECT 1");
		handle("ZRAGENTTASK", "bad-sql", "DBQUERY", "SELECT * FROM no_such_table");
		handle("ZRAGENTTASK", "after-failures", "DBQUERY", "SELECT 1");
		// The valid third task serves as a marker: the output is cut at the index await returns
		// for it, and only that prefix is searched for the two failing task ids.
		String output = Harness.standIn().out.substring(0, Harness.standIn().await("after-failures", 0, 10));
		assertFalse(output.contains("unknown-type"));
		assertFalse(output.contains("bad-sql"));
	}
}
