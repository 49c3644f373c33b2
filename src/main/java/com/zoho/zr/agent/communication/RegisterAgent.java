/*
 * Registers the agent with the server once. On success it stores the returned agent key as the
 * agent's ID and schedules the first configuration fetch. A missing key or any exception ends the
 * process with System.exit(0).
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.HashMap;

class RegisterAgent extends AbstractAgentDataSender {

  private static String module = "AGENT";

  RegisterAgent() {
    url = url + ServerAgentConstants.REGISTER_AGENT_URL;
  }

  @Override
  protected void transferData() throws Exception {

    try {

      paramValues = ZReportsAgentCommunicationUtil.getInstance().getRegisterAgentParamsMap();

      HashMap headerMap = ZRAgentReportClient.getInstance().registerAgent(url, paramValues, headersPair);

      // The agentKey response header is the only success signal checked.
      String agentuid = (String) headerMap.get("agentKey");
      if (agentuid != null) {
        EUMLog.log(module, "[ Registering Probe - Success ] ");
        postRegistrationActions(headerMap, agentuid);
      } else {
        EUMLog.log(module, "[ Registering Probe - Failed ] ");
        EUMLog.log(module, "[ Registering Probe Header- headersPair ] " + headersPair.toString());
        System.exit(0);
      }
    } catch (Exception e) {
      EUMLog.log(module, "[ Registering Probe - Failed In Exception Block ]");
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Syncs the clock offset from the server's currenttime and tz headers and writes the key under
   * AGENTUID and MONAGENTID. It then stores the config back and sets the AGENTID system property.
   * Only then does it schedule ConfigDataReceiver on the communication scheduler with 1000 and 0
   * as timing arguments.
   */
  private void postRegistrationActions(HashMap header, String agentuid) throws Exception {
    EUMLog.log(module, "[ ==== Post Registration Actions ==== ]");
    Util.setServerAgentTimeDiff((String) header.get("currenttime"), (String) header.get("tz"));
    ServerAgentConstants.getAgentConfig().setProperty("AGENTUID", agentuid);
    ServerAgentConstants.getAgentConfig().setProperty("MONAGENTID", agentuid);
    ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
    System.setProperty("AGENTID", agentuid);
    ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 1000, 0);
    EUMLog.log(module, "[ ==== Post Registration Actions Completed ==== ]");
  }
}
