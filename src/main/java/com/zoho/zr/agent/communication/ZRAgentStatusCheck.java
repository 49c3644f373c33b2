/*
 * Polls the server's status servlet. When the reply flags a waiting task, the reply body is passed
 * to the WMS adapter as if the server had pushed it. The constructor appends the servlet path to
 * the inherited url. transferData treats an agentKey response header as success and then checks
 * the task flag, and processTask decodes the body into a list for handleWmsEvent.
 */
package com.zoho.zr.agent.communication;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.util.ArrayList;
import java.util.HashMap;

class ZRAgentStatusCheck extends AbstractAgentDataSender {

    public ZRAgentStatusCheck() {
        url = url + "/servlets/ZRAgentServlet/ZRAgentStatusCheck";
    }

    @Override
    protected void transferData() throws Exception {
        paramValues = ZReportsAgentCommunicationUtil.getInstance().getZRAgentStatusCheckParamsMap();

        // The result must hold a RESPONSEHEADER map and a RESPONSESTRING body.
        HashMap resMap = ZRAgentReportClient.getInstance().agentStatusCheck(url, paramValues, headersPair);
        HashMap headerMap = (HashMap) resMap.get("RESPONSEHEADER");
        String agentuid = (String) (headerMap.get("agentKey"));

        if (agentuid != null) {
            EUMLog.log("Agent Status successfully updated");

            String rspDataString = (String) resMap.get("RESPONSESTRING");
            // Only the exact string "true" starts task processing, so any other value or a missing
            // flag ignores the body.
            if (headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
                processTask(rspDataString);
            }
        } else {
            EUMLog.log("AGENT", "[ ZRAgent Status Check ] [ FAILED ] agentuid is NULL");
        }

    }

    public static void processTask(String rspDataString) {
        EUMLog.log("AGENT","processing task from status check");
        // The decode and the ArrayList cast sit outside the try, so their failures go back to
        // transferData's caller. Only failures inside handleWmsEvent are printed here.
        ArrayList response = (ArrayList) HttpDataWraper.getObject(rspDataString);
        try {
            WMSAdapter.handleWmsEvent(response);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
}
