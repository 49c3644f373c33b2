/*
 * Lifecycle tests, each on a fresh home and a new agent process: the first and second start, the
 * periodic status update, shutdown, and the failure paths of an empty token, an unregistered id
 * and an unreachable configuration fetch. They assert on the agent's log lines and on the config
 * file it leaves behind.
 */
package com.zoho.zr.agent.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.eum.util.Util;
import com.zoho.zr.agent.Harness;
import com.zoho.zr.agent.Harness.Proc;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AgentLifecycleTest
{
	@Test
	public void firstStartRegistersAndFetchesConfiguration() throws Exception
	{
		File home = Harness.newHome("token");
		try(Proc agent = Harness.agent(home))
		{
			agent.await("Registering Probe - Success", 0, 30);
			agent.await("server minus agent time", 0, 30);
			agent.await("Configuration - Success", 0, 30);
			agent.await("Starting WMS Connection", 0, 30);
		}
		Properties config = Harness.config(home, "serveragent.config");
		// After registration the agent saved an id from the server, used as both AGENTUID and
		// MONAGENTID.
		assertNotEquals("ZOHOREPORTS", config.getProperty("AGENTUID"));
		assertEquals(config.getProperty("AGENTUID"), config.getProperty("MONAGENTID"));
	}

	@Test
	public void statusIsReportedEveryInterval() throws Exception
	{
		try(Proc agent = Harness.agent(Harness.newHome("token")))
		{
			// The second update must come within 5 s after the end of the first.
			agent.await("Agent Status successfully updated", agent.await("Agent Status successfully updated", 0, 30), 5);
		}
	}

	@Test
	public void secondStartGoesStraightToConfigurationFetch() throws Exception
	{
		File home = Harness.newHome("token");
		try(Proc agent = Harness.agent(home))
		{
			agent.await("Agent Status successfully updated", 0, 30);
		}
		// The same home again: its saved registration makes the agent go straight to the
		// configuration fetch.
		try(Proc agent = Harness.agent(home))
		{
			agent.await("Agent Status successfully updated", 0, 30);
			assertTrue(agent.out.indexOf("Getting config Data - Called") >= 0);
			assertFalse(agent.out.indexOf("Registering Probe") >= 0);
		}
	}

	@Test
	public void shutdownSendsMessageToTray() throws Exception
	{
		try(Proc agent = Harness.agent(Harness.newHome("token")))
		{
			agent.await("Registering Probe - Success", 0, 30);
			// destroy asks for a normal stop, so the shutdown hooks run; destroyForcibly would
			// skip them.
			agent.process.toHandle().destroy();
			agent.process.waitFor(10, TimeUnit.SECONDS);
			agent.await("[ Tray ] shutdown", 0, 5);
		}
	}

	@Test
	public void emptyAuthTokenFailsRegistrationAndExits() throws Exception
	{
		try(Proc agent = Harness.agent(Harness.newHome("")))
		{
			// The agent must exit on its own within 30 s.
			assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
			agent.await("Registering Probe - Failed", 0, 5);
		}
	}

	/** A new home whose settings have the given keys changed. */
	private static File homeWith(String... keyValues) throws Exception
	{
		File home = Harness.newHome("token");
		Properties config = Harness.config(home, "serveragent.config");
		for(int i = 0; i < keyValues.length; i += 2)
		{
			config.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// Rewritten after post-installation, so these values are what the agent reads at start.
		Util.updatePropertyFile(new File(home, "conf/serveragent.config").getPath(), config);
		return home;
	}

	@Test
	public void agentTheServerDidNotRegisterIsRefusedAndExits() throws Exception
	{
		try(Proc agent = Harness.agent(homeWith("AGENTUID", "unregistered", "MONAGENTID", "unregistered")))
		{
			assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
			// The 401 text comes from ZRAgentReportClient's exception for a non-200 status.
			agent.await("HttpStatusCode 401", 0, 5);
		}
	}

	@Test
	public void failedConfigurationFetchIsRetried() throws Exception
	{
		// With PORT set to 1 the fetch cannot reach the server; the agent must stay up and retry.
		try(Proc agent = Harness.agent(homeWith("MONAGENTID", "registered", "PORT", "1")))
		{
			agent.await("Retrying after 30 sec.", 0, 30);
			assertTrue(agent.process.isAlive());
		}
	}
}
