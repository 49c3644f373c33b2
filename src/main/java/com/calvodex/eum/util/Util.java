/*
 * Static helpers for property files, the OS check and the server clock offset. Read errors give
 * null and write errors are only printed, so callers must check the results.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;

public class Util
{
	/** Server clock minus agent clock, in ms, as kept at registration. */
	public static long serverAgentTimeDiff = 0;

	/** The file's properties, or null when the file is missing or unreadable. */
	public static Properties getFileAsProperties(String path)
	{
		// Also returns null for a directory.
		if(!new File(path).isFile())
		{
			return null;
		}
		try(InputStream in = new FileInputStream(path))
		{
			Properties props = new Properties();
			props.load(in);
			return props;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static String getProperty(Properties props, String key, String defaultValue)
	{
		return props.getProperty(key, defaultValue);
	}

	public static void updatePropertyFile(String path, Properties props)
	{
		try(OutputStream out = new FileOutputStream(path))
		{
			// Overwrites the whole file with props.
			props.store(out, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isWindows()
	{
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static void setServerAgentTimeDiff(String currentTime, String tz)
	{
		// Positive when the server clock is ahead: a server time of 1000500 against a local
		// 1000000 gives 500. A non-numeric currentTime throws NumberFormatException, and tz is
		// only logged.
		serverAgentTimeDiff = Long.parseLong(currentTime) - System.currentTimeMillis();
		EUMLog.log("AGENT", "Server time zone : " + tz + " , server minus agent time : " + serverAgentTimeDiff + " ms");
	}
}
