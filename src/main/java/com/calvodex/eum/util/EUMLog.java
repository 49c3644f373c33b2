/*
 * Every line is written under one lock, so lines from different threads never interleave. The file
 * is reopened in append mode for each line.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's log: each line, with its time and module, goes to standard output and, once
 * initializeLog() has run, to a daily file under eum.home/logs (the files DOWNLOAD_LOGS uploads).
 */
public class EUMLog
{
	private static File logDir = null;

	public static synchronized void initializeLog()
	{
		// Reads eum.home at call time and falls back to the working directory when it is unset.
		logDir = new File(System.getProperty("eum.home", "."), "logs");
		logDir.mkdirs();
		log("LOG", "Log initialized in " + logDir.getAbsolutePath());
	}

	public static void log(String msg)
	{
		log("GENERAL", msg);
	}

	public static synchronized void log(String module, String msg)
	{
		Date now = new Date();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " [" + module + "] " + msg;
		System.out.println(line);
		if(logDir != null)
		{
			// The file name uses the same instant as the timestamp, so a line stamped 23:59:59.999
			// goes into that day's file and not the next one.
			File file = new File(logDir, "agent-" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
			try(FileWriter writer = new FileWriter(file, true))
			{
				writer.write(line + System.lineSeparator());
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
