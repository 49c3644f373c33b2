/*
 * Uploads the agent's log archive to the server. The constructor builds the endpoint and takes the
 * base parameter map. transferData picks an archive, sends it with fresh headers and logs the
 * returned status. Upload failures are printed and swallowed, so run always finishes normally.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.io.File;
import java.util.HashMap;

class FileUploader extends AbstractAgentDataSender {
  public String module = "AGENT";

  FileUploader() {
    url = url + ServerAgentConstants.FILE_UPLOADER_URL;
    // Parameters are built once at construction with a null request type, so only agentUniqueID is
    // sent.
    paramValues = ZReportsAgentCommunicationUtil.getInstance().getFileUploaderParamsMap();
  }

  @Override
  protected void transferData() throws Exception {

    EUMLog.log(module, "[ Logging ] : " + "\nParams : " + paramValues.toString());
    File logfile = null;

    try {
      String filename = getLogFileName();
      logfile = new File(filename);

      headersPair = ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
      HashMap resHeader = ZRAgentReportClient.getInstance().logFileUploader(url, paramValues, headersPair, logfile);
      // The status is read from the S entry of the returned header map and is only logged.
      String status = (String) resHeader.get("S");
      EUMLog.log("AGENT", "MESSAGE SENDER STATUSCODE " + status);

      EUMLog.log(module, "[ Logging Completed ] ");
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }

  /**
   * Calls ProbeUpdator.viewlogs with false and compares the returned size with 10. Above 10 it
   * calls viewlogs again with true and picks custom-logs.zip, otherwise data.zip, both under the
   * eum.home system property. A size of 12 gives custom-logs.zip, and 10 gives data.zip.
   */
  private String getLogFileName() {

    String filename = null;
    String filePath = System.getProperty("eum.home");
    double sizeOfZipFile = ProbeUpdator.viewlogs(false, filePath);

    if (sizeOfZipFile > 10) {
      ProbeUpdator.viewlogs(true, filePath);
      filename = filePath + File.separator + "custom-logs.zip";
    } else {
      filename = filePath + File.separator + "data.zip";
    }
    return filename;
  }
}
