/*
 * Static maintenance actions for the agent, sharing no state: viewlogs zips log files,
 * extractFiles unpacks a zip into a directory, and restartAgent relaunches the JVM and exits.
 * Failures are printed and swallowed, so callers see them only in the result, such as a zero size
 * from viewlogs.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The agent's maintenance: zipping its logs, extracting an update, restarting itself. */
public class ProbeUpdator
{
	private static final long MB = 1024 * 1024;

	/**
	 * Zips the files of home/logs and returns the zip's size in MB: all of them into home/data.zip,
	 * or, when custom, only the newest that fit in 10 MB into home/custom-logs.zip.
	 */
	public static double viewlogs(boolean custom, String home)
	{
		File[] logs = new File(home, "logs").listFiles(File::isFile);
		// listFiles gives null when logs is missing or not a directory, and the empty array then
		// yields an empty zip.
		if(logs == null)
		{
			logs = new File[0];
		}
		// Newest first, so the custom cap keeps the most recent files.
		Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
		File zip = new File(home, custom ? "custom-logs.zip" : "data.zip");
		long total = 0;
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for(File log : logs)
			{
				total += log.length();
				// The running total already includes the file just counted, so the file that would
				// cross 10 MB is left out and the loop stops. For example, files of 6, 3 and 2 MB
				// give totals of 6, 9 and then 11, so only the first two go in. The total counts
				// uncompressed sizes, not the zip's.
				if(custom && total > 10 * MB)
				{
					break;
				}
				out.putNextEntry(new ZipEntry(log.getName()));
				Files.copy(log.toPath(), out);
				out.closeEntry();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// A zip that could not be created has length 0, giving 0.0.
		return (double) zip.length() / MB;
	}

	public static void extractFiles(String zipFile, String destDir)
	{
		try(ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				File file = new File(destDir, entry.getName());
				if(entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try(FileOutputStream out = new FileOutputStream(file))
				{
					// Copies only the current entry, because the stream reports its end at the end
					// of each entry.
					in.transferTo(out);
				}
				EUMLog.log("AGENT", "Extracted " + file.getPath());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Starts the agent again as a new process with this one's java, JVM options, class path and main class, then ends this one. */
	public static void restartAgent()
	{
		try
		{
			List<String> command = new ArrayList<String>();
			command.add(ProcessHandle.current().info().command().orElse(System.getProperty("java.home") + "/bin/java"));
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			// sun.java.command holds the main class and its arguments, so the new process starts
			// at the same entry point.
			command.addAll(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
			EUMLog.log("AGENT", "Restarting the agent : " + command);
			new ProcessBuilder(command).inheritIO().start();
			// Exit runs the shutdown hooks, including the one ZRAgent registers. If start throws,
			// this line is skipped and the current process keeps running.
			System.exit(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void updateWinAgent()
	{
		restartAgent();
	}

	public static void updateLinuxAgent()
	{
		restartAgent();
	}
}
