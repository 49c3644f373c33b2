/*
 * Thin wrapper over ScheduledThreadPoolExecutor, with every time in milliseconds.
 */
package com.calvodex.eum.agent.schedulingframework;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tasks on a pool of threads, once after a delay or repeatedly. */
public class ScheduleManager
{
	private final ScheduledThreadPoolExecutor executor;

	public ScheduleManager(int threads)
	{
		executor = new ScheduledThreadPoolExecutor(threads);
	}

	/** Runs the task after delay ms, then every period ms; a period of 0 runs it once. */
	public void scheduleTask(Runnable task, long delay, long period)
	{
		if(period <= 0)
		{
			executor.schedule(task, delay, TimeUnit.MILLISECONDS);
		}
		else
		{
			// The delay counts from the end of one run, so runs of the same task never overlap.
			// With period 30000 and runs that take 2 s, runs start at 0, 32 s and 64 s. A run that
			// throws cancels all later runs.
			executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
		}
	}
}
