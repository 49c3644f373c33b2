package com.zoho.zr.agent.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.zoho.zr.agent.Harness;
import com.zoho.zr.agent.Harness.Proc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.Test;

public class MaintenanceCommandTest
{
	@Test
	public void downloadLogsUploadsTheLogsZip() throws Exception
	{
		File home = Harness.inProcessHome();
		// The old log is written before the command runs, so the uploaded zip has to pick up a
		// file that already existed rather than one created by this run.
		Files.writeString(new File(home, "logs/agent-old.log").toPath(), "an old log line\n");
		WMSAdapter.handleWmsEvent((ArrayList) HttpDataWraper.getObject(Harness.command("DOWNLOAD_LOGS")));
		String upload = "HTTP upload of " + new File(home, "data.zip").length() + " bytes, entries [";
		int end = Harness.standIn().await(upload, 0, 10);
		String out = Harness.standIn().out.toString();
		// Only the text from the index await returns up to the next newline is searched, so
		// agent-old.log must be one of the uploaded zip's entries, not merely appear somewhere
		// else in the output.
		assertTrue(out.substring(end, out.indexOf('\n', end)).contains("agent-old.log"));
	}

	@Test
	public void customLogsKeepOnlyTheNewestThatFitTenMegabytes() throws Exception
	{
		File home = Files.createTempDirectory("logs").toFile();
		new File(home, "logs").mkdirs();
		for(String name : new String[] {"older.log", "newer.log"})
		{
			try(RandomAccessFile log = new RandomAccessFile(new File(home, "logs/" + name), "rw"))
			{
				// setLength grows each file to 6 MiB (6291456 bytes). Together that is 12582912
				// bytes, above ten megabytes, so only one of the two can fit.
				log.setLength(6 * 1024 * 1024);
			}
			// The pause gives newer.log a later modification time than older.log, so "newest"
			// picks it.
			Thread.sleep(20);
		}
		ProbeUpdator.viewlogs(true, home.getPath());
		try(ZipFile zip = new ZipFile(new File(home, "custom-logs.zip")))
		{
			assertEquals(1, zip.size());
			assertTrue(zip.getEntry("newer.log") != null);
		}
	}

	@Test
	public void upgradeExtractsTheUpdateAndRestarts() throws Exception
	{
		File home = Harness.newHome("token");
		try(Proc agent = Harness.connectedAgent(home))
		{
			Harness.standIn().send("ws " + Harness.command("INITIATE_AGENT_UPGRADE"));
			// Searching for "Log initialized" from the restart index ensures it comes from the
			// restarted agent, not from its first start.
			int restart = agent.await("Restarting the agent", 0, 20);
			agent.await("Log initialized", restart, 20);
			assertTrue(new File(home, "update/update.zip").isFile());
			assertEquals("2.0", Files.readString(new File(home, "upgrade/VERSION.txt").toPath()));
		}
	}

	@Test
	public void failedDownloadStopsTheUpgrade() throws Exception
	{
		File home = Harness.newHome("token");
		File away = new File(Harness.updateZip.getPath() + ".away");
		try(Proc agent = Harness.connectedAgent(home))
		{
			Harness.updateZip.renameTo(away);
			Harness.standIn().send("ws " + Harness.command("INITIATE_AGENT_UPGRADE"));
			agent.await("Update Agent Failed", 0, 20);
			assertFalse(agent.out.toString().contains("Restarting the agent"));
		}
		finally
		{
			// Restoring the zip in finally keeps it available for other tests even when this one
			// fails.
			away.renameTo(Harness.updateZip);
		}
	}

	/** Sends the command with field = value to a connected agent and checks that key in the file gets the value. */
	private static void assertCommandWrites(String command, String field, String value, String file, String key) throws Exception
	{
		File home = Harness.newHome("token");
		try(Proc agent = Harness.connectedAgent(home))
		{
			Harness.standIn().send("ws " + Harness.command(command, field, value));
			// This only shows that the command arrived. The file may be written later, so the
			// value is polled for up to 5 seconds, every 100 ms.
			agent.await("Received Command to", 0, 10);
			for(long end = System.currentTimeMillis() + 5000; !value.equals(Harness.config(home, file).getProperty(key)) && System.currentTimeMillis() < end; )
			{
				Thread.sleep(100);
			}
			// After a timeout, this reports the value actually found in the file.
			assertEquals(value, Harness.config(home, file).getProperty(key));
		}
	}

	@Test
	public void modifyThreadPoolWritesTheSize() throws Exception
	{
		assertCommandWrites("MODIFY_THREADPOOL", "THREAD_SIZE", "7", "EUMServer.properties", "agent.threadpoolsize");
	}

	@Test
	public void modifyStatusUpdateTimeWritesTheInterval() throws Exception
	{
		assertCommandWrites("MODIFY_STATUS_UPDATE_TIME", "STATUS_TIME", "4321", "serveragent.config", "STATUSUPDATETIME");
	}
}
