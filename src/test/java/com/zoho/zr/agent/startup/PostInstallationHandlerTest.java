/*
 * Checks what PostInstallationHandler leaves in an agent home. The first test reads the values
 * from conf/serveragent.config and checks the lock file in a home prepared by Harness.newHome. It
 * then runs the handler again in a separate process and requires the config file to be
 * byte-for-byte unchanged. The second test builds a home that has only a copied serveragent.config
 * and expects the handler to log that the install txt file is missing.
 */
package com.zoho.zr.agent.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.zr.agent.Harness;
import com.zoho.zr.agent.Harness.Proc;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class PostInstallationHandlerTest
{
	@Test
	public void writesInstallValuesOnceAndCreatesLock() throws Exception
	{
		File home = Harness.newHome("my-token");
		Properties config = Harness.config(home, "serveragent.config");
		assertEquals("my-token", config.getProperty("CUSTOMERID"));
		assertEquals("localhost", config.getProperty("HOST"));
		assertEquals(String.valueOf(Harness.PORT), config.getProperty("PORT"));
		assertEquals("localhost", config.getProperty("DMS_HOSTNAME"));
		assertEquals("client-eu", config.getProperty("CLIENTID"));
		assertEquals("1000", config.getProperty("STATUSUPDATETIME"));
		assertTrue(new File(home, "logs/zragent.lck").exists());

		// The raw bytes are compared, not the properties, so any rewrite fails the test, even one
		// that keeps every value but changes a comment line or the order of keys.
		byte[] written = Files.readAllBytes(new File(home, "conf/serveragent.config").toPath());
		try(Proc again = new Proc(home, "com.zoho.zr.agent.startup.PostInstallationHandler"))
		{
			// This waits for the process to see the existing initialisation before the file is
			// compared again.
			again.await("Agent already initialized", 0, 30);
		}
		assertArrayEquals(written, Files.readAllBytes(new File(home, "conf/serveragent.config").toPath()));
	}

	@Test
	public void missingInstallTxtIsLogged() throws Exception
	{
		// The home gets conf/serveragent.config copied from the repository and nothing else, so
		// there is no install txt for the handler to read.
		File home = Files.createTempDirectory("agent").toFile();
		new File(home, "conf").mkdirs();
		Files.copy(new File(Harness.REPO, "conf/serveragent.config").toPath(), new File(home, "conf/serveragent.config").toPath());
		try(Proc handler = new Proc(home, "com.zoho.zr.agent.startup.PostInstallationHandler"))
		{
			handler.await("Install txt file is missing", 0, 30);
		}
		File[] logs = new File(home, "logs").listFiles((dir, name) -> name.endsWith(".log"));
		// The message must also reach a .log file under the home's logs folder, not only the
		// process output that await searched.
		assertTrue(Files.readString(logs[0].toPath()).contains("Install txt file is missing"));
	}
}
