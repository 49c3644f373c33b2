/*
 * Fetches the agent's configuration from the server and, unless the call is only a refresh, starts
 * the WMS connection and periodic status checks. transferData wraps processConfigData in a retry
 * loop with a 30-second pause and a two-hour limit. A 401 or 422 status in the failure message
 * exits the process. Response headers decide whether startup actions run and whether a task in the
 * body goes to ZRAgentStatusCheck.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

class ConfigDataReceiver extends AbstractAgentDataSender {

  private static String module = "AGENT";
  /**
   * When true, a successful fetch skips WMS initialization and status scheduling, so only the
   * fetch built with the default constructor starts them.
   */
  public boolean updateConfig = false;

  ConfigDataReceiver() {
    url = url + ServerAgentConstants.CONFIG_DATA_RECEIVER_URL;
  }

  ConfigDataReceiver(boolean updateConfig) {
    url = url + ServerAgentConstants.CONFIG_DATA_RECEIVER_URL;
    this.updateConfig = updateConfig;
  }

  @Override
  protected void transferData() throws Exception {
    EUMLog.log(module, "[ ConfigDataReceiver ] Configuration - Started ]");
    long startTime = System.currentTimeMillis();
    // If every attempt fails with another error, attempts come about every 30 seconds plus request
    // time. The check after each sleep returns once more than 7,200,000 ms have passed since
    // start, roughly 240 attempts.
    while (true) {
      try {
        processConfigData();
        return;
      } catch (Exception e) {
        String msg = e.getMessage();
        EUMLog.log(module, "ConfigDataReceiver processConfigData failed. Exception: " + msg + ". Retrying after 30 sec.");
        // Matched by substring in the exception message, so this depends on the client putting
        // "HttpStatusCode 401" or "HttpStatusCode 422" in it; System.exit(0) stops the whole JVM.
        if (msg != null && (msg.contains("HttpStatusCode 401") || msg.contains("HttpStatusCode 422"))) {
          EUMLog.log("AGENT", "ConfigDataReceiver processConfigData received responseCode: 401/422. Going to shutdown the agent");
          System.exit(0);
        } else {
          Thread.sleep(30 * 1000);
        }

        // Give up retrying after two hours
        if (System.currentTimeMillis() - startTime > 2 * 60 * 60 * 1000)
          return;
      }
    }
  }

  /**
   * A response without an agentKey header counts as failure and throws, which sends control back
   * to the retry loop.
   */
  private void processConfigData() throws Exception {
    paramValues = ZReportsAgentCommunicationUtil.getInstance().getConfigDataReceiverParamsMap();
    ZRAgentReportClient rcObj = ZRAgentReportClient.getInstance();
    HashMap respObj = rcObj.configDataReceiver(url, paramValues, headersPair);
    HashMap headerMap = (HashMap) respObj.get("RESPONSEHEADER");
    String agentuid = (String) headerMap.get("agentKey");
    if (agentuid != null) {
      String rspDataString = (String) respObj.get("RESPONSESTRING");
      EUMLog.log(module, "[ ConfigDataReceiver ] Configuration - Success ] Response String Length : " + rspDataString.length());
      EUMLog.log(module, "[ ConfigDataReceiver ] From updateConfig : " + updateConfig + "]");
      String updateProp = (String) headerMap.get("UPDATEPROP");
      // An UPDATEPROP header of "true" only logs; otherwise, on the startup path, WMS is
      // initialized before the status updater is scheduled.
      if (updateProp != null && updateProp.equals("true")) {
        EUMLog.log(module, "[ ConfigDataReceiver ] UPDATEPROP : " + updateProp + "]");
      } else {
        if (!updateConfig) {
          EUMLog.log("SYSOUT", "[ ConfigDataReceiver ][ Starting WMS Connection ]");
          WMSAdapter.initialize();
          initiateStatusUpdater();
        }
      }

      // Independent of the branch above, a task flagged in the AGENT_TASK_AVALABLE header is run
      // from the response body.
      if (headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
        ZRAgentStatusCheck.processTask(rspDataString);
      }
    } else {
      throw new Exception("Agentuid is null.");
    }
  }

  /**
   * Schedules ZRAgentStatusCheck on ObjectHolder's status scheduler with no initial delay and
   * PROBE_STATUS_UPDATE_TIME as the third argument; a failure is printed, not rethrown, so the
   * config fetch still counts as done.
   */
  public void initiateStatusUpdater() {
    try {
      ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new ZRAgentStatusCheck(), 0, ServerAgentConstants.PROBE_STATUS_UPDATE_TIME);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
