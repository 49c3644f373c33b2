/*
 * Sets up the agent on first start. Install settings from conf/install.txt and client credentials
 * from conf/agent_key.conf are written into conf/serveragent.config, then logs/zragent.lck is
 * created so later starts skip the work. main first adjusts system properties in initialActions
 * and then calls handle. The lock file is created only when install.txt supplied AUTHTOKEN, so
 * without it the whole setup runs again on the next start.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class PostInstallationHandler {

    /**
     * All paths are relative to the process working directory, not to the eum.home property.
     */
    private static final String AGENT_HOME              = ".";
    private static final String INSTALL_TXT_LOCATION    = AGENT_HOME + File.separator + "conf"+File.separator+"install.txt";
    private static final String AGENTKEY_CONF_LOCATION  = AGENT_HOME + File.separator + "conf"+File.separator+"agent_key.conf";
    private static final String SERVER_AGENT_CONFIG_LOCATION = AGENT_HOME + File.separator + "conf"+File.separator+"serveragent.config";
    private static final String ZR_AGENT_LOCK_FILE = AGENT_HOME + File.separator + "logs" + File.separator+"zragent.lck";

    private static File getZrAgentInitializedLockFile() {
        return new File(ZR_AGENT_LOCK_FILE);
    }

    private static void createInitializedLock() {
        try {
            if (!isZRAgentInitialized()) {
                // createNewFile returns false if the file already exists. It throws IOException if
                // the logs directory is missing, and that exception is printed.
                if (new File(ZR_AGENT_LOCK_FILE).createNewFile()) {
                    EUMLog.log("AGENT","Install lock file generated successfully");
                } else {
                    EUMLog.log("AGENT","Error in creating lock file");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static boolean isZRAgentInitialized() {
        // new File never returns null, so the result depends only on whether the lock file exists.
        return getZrAgentInitializedLockFile() != null && getZrAgentInitializedLockFile().exists();
    }

    /**
     * Returns true only when install.txt loads and holds AUTHTOKEN. In that case the settings are
     * written, with AUTHTOKEN stored as CUSTOMERID, HOSTNAME as HOST and ACCOUNT_HOSTNAME as
     * ACCOUNTS_HOSTNAME.
     */
    private static boolean updateConfFileFromInstallTxt() {

        if (isZRAgentInitialized()) {
            EUMLog.log("AGENT","ZR Agent already initialized");
        }

        EUMLog.log("AGENT","First Time Agent Startup");

        Properties installProperties = Util.getFileAsProperties(INSTALL_TXT_LOCATION);
        if(installProperties != null) {

            Properties serverAgentConfig = Util.getFileAsProperties(SERVER_AGENT_CONFIG_LOCATION);

            if (installProperties.containsKey("AUTHTOKEN") && installProperties.get("AUTHTOKEN")!=null) {

                // The pattern strips one leading and one trailing double quote, so "abc" in quotes
                // becomes abc. It is applied only to the token and the proxy values, not to HOST,
                // PORT or the IDs.
                serverAgentConfig.setProperty("CUSTOMERID",Util.getProperty(installProperties,"AUTHTOKEN","").replaceAll("^\"|\"$", ""));
                serverAgentConfig.setProperty("PROXY",Util.getProperty(installProperties,"PROXY","false"));
                serverAgentConfig.setProperty("PROXY_HOST",Util.getProperty(installProperties,"PROXY_HOST","").replaceAll("^\"|\"$", ""));
                serverAgentConfig.setProperty("PROXY_PORT",Util.getProperty(installProperties,"PROXY_PORT","80").replaceAll("^\"|\"$", ""));
                serverAgentConfig.setProperty("PROXY_USERNAME",Util.getProperty(installProperties,"PROXY_USERNAME","").replaceAll("^\"|\"$", ""));
                serverAgentConfig.setProperty("PROXY_PASSWORD",Util.getProperty(installProperties,"PROXY_PASSWORD","").replaceAll("^\"|\"$", ""));
                serverAgentConfig.setProperty("HOST",Util.getProperty(installProperties,"HOSTNAME",""));
                serverAgentConfig.setProperty("PORT",Util.getProperty(installProperties,"PORT","443"));
                serverAgentConfig.setProperty("AGENTUID",Util.getProperty(installProperties,"AGENTUID","ZOHOREPORTS"));
                serverAgentConfig.setProperty("MONAGENTID",Util.getProperty(installProperties,"MONAGENTID","ZOHOREPORTS"));
                serverAgentConfig.setProperty("ACCOUNTS_HOSTNAME",Util.getProperty(installProperties,"ACCOUNT_HOSTNAME",""));
                serverAgentConfig.setProperty("DMS_HOSTNAME",Util.getProperty(installProperties,"DMS_HOSTNAME",""));

                Util.updatePropertyFile(SERVER_AGENT_CONFIG_LOCATION,serverAgentConfig);
                return true;
            }
        }
        else{
            EUMLog.log("AGENT","Install txt file is missing");
        }
        return false;
    }

    /**
     * Runs on every first start whether or not the install step succeeded. Each key is overwritten
     * with the agent_key.conf value or the default shown, such as BATCHSIZE 20000.
     */
    private static void updateConfFileFromAgentKeyConf() {

        Properties agentKeyProperties = Util.getFileAsProperties(AGENTKEY_CONF_LOCATION);
        if(agentKeyProperties != null) {
            String grid = "US";
            Properties installProperties = Util.getFileAsProperties(INSTALL_TXT_LOCATION);
            if (installProperties != null) {
                // GRID picks the credential keys, and the grid defaults to US. For example,
                // GRID=EU reads CLIENTID_EU and CLIENTSECRETID_EU.
                if (installProperties.containsKey("GRID") && installProperties.get("GRID")!=null){
                    grid = Util.getProperty(installProperties,"GRID","US");
                }
            }
            String CLIENTID = "CLIENTID_"+grid;
            String CLIENTSECRETID = "CLIENTSECRETID_"+grid;

            Properties serverAgentConfig = Util.getFileAsProperties(SERVER_AGENT_CONFIG_LOCATION);
            serverAgentConfig.setProperty("PRDID",Util.getProperty(agentKeyProperties,"PRDID","ES"));
            serverAgentConfig.setProperty("CLIENTID",Util.getProperty(agentKeyProperties,CLIENTID,""));
            serverAgentConfig.setProperty("CLIENTSECRETID",Util.getProperty(agentKeyProperties,CLIENTSECRETID,""));
            serverAgentConfig.setProperty("STATUSUPDATETIME",Util.getProperty(agentKeyProperties,"STATUSUPDATETIME","30000"));
            serverAgentConfig.setProperty("CONNECTIONTIMEOUT",Util.getProperty(agentKeyProperties,"CONNECTIONTIMEOUT","30000"));
            serverAgentConfig.setProperty("BATCHSIZE",Util.getProperty(agentKeyProperties,"BATCHSIZE","20000"));

            Util.updatePropertyFile(SERVER_AGENT_CONFIG_LOCATION,serverAgentConfig);
        }
        else {
            EUMLog.log("AGENT","AgentKey.conf file is missing");
        }

    }

    public static void initialActions() {
        Properties prop = System.getProperties();
        // java.util.logging.manager is removed unless the first property checked is exactly
        // "true". The config class is always removed, and eum.home defaults to "." so later paths
        // built from it resolve against the working directory.
        if (!(prop.getProperty("useZohoLogs") != null && prop.getProperty("useZohoLogs").equals("true"))) {
            if (prop.containsKey("java.util.logging.manager"))
                prop.remove("java.util.logging.manager");
        }
        if (prop.containsKey("java.util.logging.config.class"))
            prop.remove("java.util.logging.config.class");
        if (!prop.containsKey("eum.home"))
            prop.put("eum.home", ".");

        System.setProperties(prop);
    }

	public static void handle(){
        // The log is set up before any step that logs. Both steps read, change and write
        // serveragent.config in turn, so the agent-key step sees the values written by the install
        // step.
        EUMLog.initializeLog();

        try{
            if(!isZRAgentInitialized()){
                boolean installed = updateConfFileFromInstallTxt();
                updateConfFileFromAgentKeyConf();

                if (installed) {
                    createInitializedLock();
                }
            }else {
                EUMLog.log("AGENT","Agent already initialized");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void main(String[] args) throws Exception {
        initialActions();
        handle();
    }
}
