/*
 * Runs the StandInServer and agent programs as separate java processes from the built classes and
 * libraries, captures each one's merged output in memory, and drives them through stdin lines.
 * Tests stay in step by awaiting text in that output; each await returns the end of its match, so
 * the next one can search after it. One StandInServer serves every test in the JVM, and each agent
 * gets a fresh temporary home prepared by running PostInstallationHandler.
 */
package com.zoho.zr.agent;

import static org.junit.Assert.fail;

import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the programs as a user does: each its own java process, the agent from an agent home. */
public class Harness
{
	public static final File REPO = new File("").getAbsoluteFile();
	public static final int PORT = 18443;
	private static Proc standIn = null;
	public static File updateZip = null;
	private static File inProcessHome = null;

	public static class Proc implements AutoCloseable
	{
		public final Process process;
		public final StringBuffer out = new StringBuffer();

		public Proc(File dir, String... args) throws IOException
		{
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + REPO + "/stubs/standin.p12", "-Djavax.net.ssl.trustStorePassword=standin",
				"-cp", REPO + "/target/classes" + File.pathSeparator + REPO + "/target/lib/*"));
			command.addAll(Arrays.asList(args));
			// Stderr is merged into stdout, so one buffer holds everything the process prints.
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try
				{
					// out is a StringBuffer, whose synchronized methods let await read while this
					// thread appends. The loop ends when the stream closes.
					new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> out.append(line).append('\n'));
				}
				catch(Exception closed)
				{
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits for text in the output after position from, and returns where it ends. */
		public int await(String text, int from, int seconds) throws Exception
		{
			long end = System.currentTimeMillis() + seconds * 1000L;
			while(out.indexOf(text, from) < 0)
			{
				if(System.currentTimeMillis() > end)
				{
					fail("no \"" + text + "\" in:\n" + out.substring(from));
				}
				Thread.sleep(100);
			}
			// For example, Ack : found at 120 returns 126, where the next search can start.
			return out.indexOf(text, from) + text.length();
		}

		public void send(String line) throws IOException
		{
			// Each line is one command for the program's stdin reader, such as ws, http or drop
			// for the StandInServer.
			process.getOutputStream().write((line + "\n").getBytes());
			process.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception
		{
			// Children go first, while they can still be found through this process.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor();
		}
	}

	/** The stand-in server, started once for all tests, with an update zip holding upgrade/VERSION.txt. */
	public static synchronized Proc standIn() throws Exception
	{
		// Built once and shared by all tests; the shutdown hook kills it when the test JVM exits.
		if(standIn == null)
		{
			updateZip = File.createTempFile("update", ".zip");
			try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(updateZip)))
			{
				out.putNextEntry(new ZipEntry("upgrade/VERSION.txt"));
				out.write("2.0".getBytes());
			}
			standIn = new Proc(REPO, "standin.StandInServer", String.valueOf(PORT), "--update", updateZip.getPath());
			Runtime.getRuntime().addShutdownHook(new Thread(standIn.process::destroyForcibly));
			standIn.await("Stand-in server", 0, 30);
		}
		return standIn;
	}

	/** A new agent home after post-installation, with the stand-in as its server. */
	public static File newHome(String authToken) throws Exception
	{
		standIn();
		File home = Files.createTempDirectory("agent").toFile();
		new File(home, "conf").mkdirs();
		for(String name : new String[] {"serveragent.config", "EUMServer.properties"})
		{
			Files.copy(new File(REPO, "conf/" + name).toPath(), new File(home, "conf/" + name).toPath());
		}
		// install.txt points the agent at the StandInServer on PORT, with the given auth token.
		Files.writeString(new File(home, "conf/install.txt").toPath(),
			"AUTHTOKEN=\"" + authToken + "\"\nHOSTNAME=localhost\nPORT=" + PORT + "\nDMS_HOSTNAME=localhost\nGRID=EU\n");
		// A 1000 ms STATUSUPDATETIME; statusIsReportedEveryInterval waits only 5 s for a second
		// update.
		Files.writeString(new File(home, "conf/agent_key.conf").toPath(), "PRDID=RP\nCLIENTID_EU=client-eu\nSTATUSUPDATETIME=1000\n");
		try(Proc postInstallation = new Proc(home, "com.zoho.zr.agent.startup.PostInstallationHandler"))
		{
			// Waits for post-installation to finish before the home is used; close then kills
			// anything it left running.
			postInstallation.process.waitFor();
		}
		return home;
	}

	/** One agent home for the tests that run the agent's classes in this JVM. */
	public static synchronized File inProcessHome() throws Exception
	{
		if(inProcessHome == null)
		{
			inProcessHome = newHome("in-process");
			// Set after the home exists. It must happen before ServerAgentConstants loads in this
			// JVM, because that class fixes its paths at load.
			System.setProperty("eum.home", inProcessHome.getPath());
		}
		return inProcessHome;
	}

	public static Proc agent(File home) throws Exception
	{
		return new Proc(home, "com.zoho.zr.agent.startup.ZRAgent");
	}

	/** An agent started in home, once it is connected to the WMS. */
	public static Proc connectedAgent(File home) throws Exception
	{
		Proc agent = agent(home);
		// The first Ack line in the output marks the WMS connection.
		agent.await("Ack : ", 0, 30);
		return agent;
	}

	public static Properties config(File home, String name)
	{
		return Util.getFileAsProperties(new File(home, "conf/" + name).getPath());
	}

	/** A frame with one command message; keyValues are the msg's other fields. */
	public static String command(String requestCmd, Object... keyValues)
	{
		JSONObject msg = new JSONObject().put("REQUEST_CMD", requestCmd);
		// keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < keyValues.length; i += 2)
		{
			msg.put((String) keyValues[i], keyValues[i + 1]);
		}
		// For example, command("TESTWMS", "MSG", task) gives
		// [{"mtype":"1","seq":"5","msg":{"REQUEST_CMD":"TESTWMS","MSG":task}}], key order aside.
		return new JSONArray().put(new JSONObject().put("mtype", "1").put("seq", "5").put("msg", msg)).toString();
	}
}
