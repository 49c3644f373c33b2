/*
 * Starts the agent's server communication. The constructor creates a ScheduleManager sized from
 * the configured pool limit and shares it through a static field. startServer either schedules
 * registration or goes straight to a configuration fetch. Other classes reach the same scheduler
 * through the static getter.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.AMUtilsTrayIcon;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

public class ZRAgentCommunicationService implements ServerInterface {
  /**
   * Static and replaced by every constructor call, so the getter returns null until a service is
   * built, and afterwards the latest one's scheduler.
   */
  static ScheduleManager scheduler = null;
  private static final int COMMSERVICE_MAX_THREAD = ServerAgentConstants.getMaxPoolSize();
  private static String module = "AGENT";
  public boolean isStarted = false;

  public ZRAgentCommunicationService() {
    scheduler = new ScheduleManager(COMMSERVICE_MAX_THREAD);
  }

  public static ScheduleManager getCommunicationScheduler() {
    return scheduler;
  }

  @Override
  public void startServer(String[] args) throws Exception {
    // Registration runs only when the monitor agent ID equals this literal. Otherwise a config
    // fetch is scheduled after 1 second, which RegisterAgent would have scheduled itself.
    if ("ZOHOREPORTS".equals(ServerAgentConstants.getMonAgentID())) {
      getCommunicationScheduler().scheduleTask(new RegisterAgent(), 1000, 0);
    } else {
      EUMLog.log(module, "[ Getting config Data - Called ]");
      getConfigData(1);
    }
    // Set right after scheduling, before the scheduled task has actually run.
    isStarted = true;
  }

  /**
   * Only notifies the tray; the scheduler and its tasks are not stopped here.
   */
  @Override
  public void shutDown() {
    EUMLog.log("ServerCommunicationServcie : Shutdown Called ..................");
    try {
      AMUtilsTrayIcon.sendMessageToTray("shutdown");
    } catch (Exception e) {
      e.printStackTrace();
    }
    EUMLog.log(module, "ServerCommunicationServcie : Shutdown Message Sent to Server ..................");
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  /**
   * Multiplies by 1000 for the delay argument, so 1 gives 1000, the same delay RegisterAgent uses;
   * a scheduling failure is printed only.
   */
  public void getConfigData(int delayInSecs) {
    try {
      getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), (delayInSecs * 1000), 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
