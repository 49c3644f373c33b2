package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;

import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

public abstract class AbstractAgentDataSender implements Runnable {

  Map paramValues = null;
  private String host = null;
  private int port;
  private String protocol = null;
  protected String url = "";
  protected NameValuePair[] headersPair = null;

  public AbstractAgentDataSender() {
    protocol = ServerAgentConstants.PROTOCOL;
    host = ServerAgentConstants.getServerHost();
    port = ServerAgentConstants.getServerPort();
    url = protocol + "://" + host + ":" + port;
    headersPair = new NameValuePair[6];
    headersPair[0] = new NameValuePair("Pragma", "no-cache");
    headersPair[1] = new NameValuePair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    headersPair[2] = new NameValuePair("Connection", "Keep-Alive");
    headersPair[3] = new NameValuePair("Accept-Language", "en-us");
    headersPair[4] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
    headersPair[5] = new NameValuePair("agentVersion", ServerAgentConstants.getAgentVersion());
  }

  @Override
  public void run() {
    // Any exception from transferData is printed here and ends the run, so it never propagates to
    // the scheduler thread.
    try {
      transferData();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  protected abstract void transferData() throws Exception;

}
