/*
 * End-to-end WMS tests on a real agent process that talks to the StandInServer process, which the
 * tests drive through stdin commands. Each step awaits text after the previous match, so the
 * asserted order is enforced.
 */
package com.calvodex.eum.agent.commframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zoho.zr.agent.Harness;
import com.zoho.zr.agent.Harness.Proc;

import org.json.JSONObject;
import org.junit.Test;

public class WmsConnectionTest
{
	private static final String TEST_TASK = new JSONObject().put("taskId", "wms-test").put("taskType", "DBQUERY")
		.put("params", new JSONObject().put("dbpw", "s3cret").put("query", "q")).toString();

	@Test
	public void connectsAcknowledgesRunsCommandsAndResumes() throws Exception
	{
		Proc standIn = Harness.standIn();
		int from = standIn.out.length();
		try(Proc agent = Harness.connectedAgent(Harness.newHome("token")))
		{
			int connected = standIn.await("prd=RP&config=16&key=token", from, 10);
			standIn.await("WSS received {\"s\":\"", connected, 10);

			String frame = Harness.command("TESTWMS", "MSG", TEST_TASK);
			// Splices two copies of the frame into one array: [{a}] becomes [{a} plus a comma plus
			// {a}], that is [{a},{a}], so one frame carries two commands.
			standIn.send("ws " + frame.substring(0, frame.length() - 1) + "," + frame.substring(1));
			// The inner await finds the first acknowledgement, and the outer one finds the second
			// after it.
			from = standIn.await("{\"TESTWMS\":\"SUCCESS\"}", standIn.await("{\"TESTWMS\":\"SUCCESS\"}", connected, 10), 10);
			// The logged task must show the password masked, and the raw value must never appear.
			agent.await("\\\"dbpw\\\":\"******\"", 0, 10);
			assertFalse(agent.out.toString().contains("s3cret"));

			// The same command again, this time by the http path, which the agent logs as coming
			// from the status check.
			standIn.send("http " + Harness.command("TESTWMS", "MSG", TEST_TASK));
			agent.await("processing task from status check", 0, 10);
			from = standIn.await("{\"TESTWMS\":\"SUCCESS\"}", from, 10);

			String session = agent.out.substring(agent.out.indexOf("\"uid\":"));
			String uid = session.replaceAll("(?s)\"uid\":\"(\\w+)\".*", "$1");
			String sid = session.replaceAll("(?s).*?\"sid\":\"(\\w+)\".*", "$1");
			standIn.send("drop");
			// After drop, the agent must reconnect with the uid and sid of its first session.
			standIn.await("WSS connect /wsconnect?c=" + uid + "&key=token_category_null&i=" + sid, from, 20);
			assertEquals("each of the frame's two commands once, then the status check's", 3,
				agent.out.toString().split("MESSAGE SENDER STATUSCODE", -1).length - 1);
		}
	}

	@Test
	public void errorTypesReconnectOrAreLogged() throws Exception
	{
		Proc standIn = Harness.standIn();
		try(Proc agent = Harness.connectedAgent(Harness.newHome("token")))
		{
			int from = 0;
			for(int retry = 1; retry <= 5; retry++)
			{
				// Odd retries send -2 and even ones send -5. After each of the first four the
				// agent reconnects and logs an Ack; the fifth ends the retries.
				standIn.send("ws [{\"mtype\":\"" + (retry % 2 == 0 ? "-5" : "-2") + "\"}]");
				from = agent.await("Retry : " + retry, from, 10);
				from = retry < 5 ? agent.await("Ack : ", from, 10) : from;
			}
			agent.await("All Retries Done", from, 10);
			assertEquals(4, agent.out.toString().split("RECONNECT \\] Reconnect Due to WMS Response is -2 or -5").length - 1);

			standIn.send("ws [{\"mtype\":\"-1\"}]");
			from = agent.await("Re-Registering ", from, 10);
			from = agent.await("Ack : ", from, 10);
			standIn.send("ws [{\"mtype\":\"-11\"}]");
			agent.await("Web socket session closed", from, 10);
		}
	}
}
