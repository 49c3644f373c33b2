/*
 * Carries out commands that arrive from the server, choosing the action by the inherited
 * requestCmd value. Task commands turn the "MSG" entry into a task message, build a task through
 * the factory, and post a response back through the inner TaskDataSender. The sender runs on the
 * calling thread. Other commands start a log upload or an agent upgrade, or rewrite one
 * configuration value, wait 30 seconds and restart the agent. handleMessage returns null for every
 * command.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker class that is used to examine the wms messages sent by the wms server. This class examines the incoming
 * hashtable object and processes the same.
 */

public class ZRAgentMessageProcessor extends MessageProcessor {
    private static final String AGENT = "AGENT";


    //message constants
    private static final String STATUS = "status";
    private static final String TESTWMS = "TESTWMS";

    //Commands
    private static final String MODIFY_THREADPOOL = "MODIFY_THREADPOOL";
    private static final String MODIFY_STATUS_UPDATE_TIME = "MODIFY_STATUS_UPDATE_TIME";


    public ZRAgentMessageProcessor(Hashtable message) {
        super(message);
    }

    /**
     * Holds the task built by the most recent task or TESTWMS command on this instance, and each
     * such command overwrites it.
     */
    AgentTask task = null;

    @Override
    public Properties handleMessage() {

        FileUploader uploader = null;


        if ("ZRAGENTTASK".equals(requestCmd)) {
            AgentTaskResponse response = null;

            // A failure in deserializing, building or executing the task is printed. The response
            // then stays null, so nothing is sent back.
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                EUMLog.log(AGENT, task.toString());
                response = task.executeTask();
            } catch (Exception e) {

                /**
                 * Agent failed to  execute task
                 */
                e.printStackTrace();
            }


            // run() is called directly rather than on a new thread, so the response is posted
            // before handleMessage returns.
            if (response != null) {
                TaskDataSender msgTransfer = new TaskDataSender(response);
                msgTransfer.run();
            }
        } else if (TESTWMS.equals(requestCmd)) {
            // The task is built only to tag the response and is never executed. The reply is
            // always the same fixed JSON object. Only JSONException is caught here, so other
            // failures go to the caller.
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                successTaskResponse.setResponse(new JSONObject("{TESTWMS:SUCCESS}"));
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (requestCmd.equals("DOWNLOAD_LOGS")) {
            uploader = new FileUploader();
            uploader.run();
        } else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
            AgentProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
        } else if (MODIFY_THREADPOOL.equals(requestCmd)) {
            try {
                // THREAD_SIZE must be a decimal string such as "8", which becomes 8. A missing or
                // malformed value throws NumberFormatException, and a non-String value throws
                // ClassCastException. Both are printed and the command is dropped.
                modifyThreadPoolSize(Integer.parseInt((String) keyvaluemsg.get("THREAD_SIZE")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (MODIFY_STATUS_UPDATE_TIME.equals(requestCmd)) {
            try {
                modifyUpdateStatusTime(Integer.parseInt((String) keyvaluemsg.get("STATUS_TIME")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Sets agent.threadpoolsize in conf/EUMServer.properties under eum.home, then restarts the
     * agent; for example, 8 is stored as "8". Any exception is printed and ends the method before
     * the restart.
     */
    public static Properties modifyThreadPoolSize(Object threadPoolSize) {
        try {
            EUMLog.log("Received Command to Increase Thread Pool Size");
            Properties props = Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties");
            if (props != null) {
                props.setProperty("agent.threadpoolsize", String.valueOf(threadPoolSize));
            }
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties", props);
            // This blocks the calling thread for 30 000 ms before the restart, so handleMessage
            // does not return until then.
            Thread.sleep(30000);
            EUMLog.log("Thread Pool Size modified and set to " + String.valueOf(threadPoolSize));
            AgentProbeUpdator.restartAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Same steps as modifyThreadPoolSize, but it sets STATUSUPDATETIME in conf/serveragent.config
     * and loads the file through a stream that is closed in the finally block.
     */
    public static Properties modifyUpdateStatusTime(Object statusUpdateTime) {
        FileInputStream confis = null;
        try {
            EUMLog.log("Received Command to Change Status Update Time");
            confis = new FileInputStream(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "serveragent.config");
            Properties tmpagentConfig = new Properties();
            tmpagentConfig.load(confis);
            if (tmpagentConfig != null) {
                tmpagentConfig.setProperty("STATUSUPDATETIME", String.valueOf(statusUpdateTime));
            }
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "serveragent.config", tmpagentConfig);
            Thread.sleep(30000);
            EUMLog.log("Status Update Time modified and set to " + String.valueOf(statusUpdateTime));
            AgentProbeUpdator.restartAgent();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                confis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Posts one task response to the inherited base url with TASK_DATA_SENDER_URL appended in the
     * constructor. The payload text is fixed at construction.
     */
    class TaskDataSender extends AbstractAgentDataSender {

        String responseString = "";

        public TaskDataSender(AgentTaskResponse taskResponse) {
            url = url + ServerAgentConstants.TASK_DATA_SENDER_URL;
            responseString = taskResponse.toString();
        }


        @Override
        protected void transferData() throws Exception {
            // The parameters and headers are rebuilt on every transfer, with the response text
            // sent under the key "taskresponse".
            paramValues = ZReportsAgentCommunicationUtil.getInstance().getAgentTaskDataSenderParamMap("taskresponse", responseString);
            headersPair = ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
            HashMap resHeader = ZRAgentReportClient.getInstance().taskDataSender(url, paramValues, headersPair);
            // Any non-null status is logged as the sender status, including non-success codes. A
            // missing status header is the only case logged as a failure.
            String status = (String) resHeader.get(STATUS);
            EUMLog.log(AGENT, "MESSAGE SENDER STATUSCODE " + status);
            if (status != null) {
                EUMLog.log(AGENT, "DATA SENDER status " + status);
            } else {
                EUMLog.log(AGENT, "MESSAGE SENDER failed " + status);
            }
        }
    }

}
