/*
 * Eager singleton for shared agent objects. The status-update ScheduleManager has a single thread,
 * so its scheduled runs execute one at a time.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;

/** Holds the agent's shared objects: the schedule manager that runs the status check. */
public class ObjectHolder
{
	private static final ObjectHolder instance = new ObjectHolder();
	private final ScheduleManager statusUpdateScheduleManager = new ScheduleManager(1);

	public static ObjectHolder getInstance()
	{
		return instance;
	}

	public ScheduleManager getStatusUpdateScheduleManager()
	{
		return statusUpdateScheduleManager;
	}
}
