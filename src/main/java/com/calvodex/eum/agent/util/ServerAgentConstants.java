/*
 * Static access to the agent's configuration. The config file is read once at class load into
 * agentConfig; the getters read that object on each call, and setAgentConfig replaces it and
 * rewrites the file. Paths come from eum.home as it is when the class first loads, so setting that
 * property later has no effect here. Servlet paths are relative, and callers join them with the
 * protocol, host and port.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The agent's settings: eum.home/conf/serveragent.config, loaded once, and the servlet paths
 * on the reporting server.
 */
public class ServerAgentConstants
{
	/**
	 * Static fields initialize in textual order: CONF_DIR and CONFIG_FILE must come before
	 * agentConfig, and agentConfig must come before PROBE_STATUS_UPDATE_TIME.
	 */
	private static final String CONF_DIR = System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator;
	private static final String CONFIG_FILE = CONF_DIR + "serveragent.config";
	/**
	 * A missing or unreadable file gives null, and the PROBE_STATUS_UPDATE_TIME initializer then
	 * throws, so the class cannot load without the file.
	 */
	private static Properties agentConfig = Util.getFileAsProperties(CONFIG_FILE);

	public static final String PROTOCOL = "https";
	private static final String SERVLET = "/servlets/ZRAgentServlet/";
	public static final String REGISTER_AGENT_URL = SERVLET + "RegisterAgent";
	public static final String CONFIG_DATA_RECEIVER_URL = SERVLET + "ConfigDataReceiver";
	public static final String DATA_DOWNLOADER_URL = SERVLET + "DataDownloader";
	public static final String FILE_UPLOADER_URL = SERVLET + "FileUploader";
	public static final String TASK_DATA_SENDER_URL = SERVLET + "TaskDataSender";
	/**
	 * Read once at class load, so a later setAgentConfig does not change it; it defaults to 30000
	 * ms.
	 */
	public static final long PROBE_STATUS_UPDATE_TIME = Long.parseLong(agentConfig.getProperty("STATUSUPDATETIME", "30000"));

	public static Properties getAgentConfig()
	{
		return agentConfig;
	}

	/**
	 * Synchronized, so concurrent calls write the file one at a time. The whole set replaces the
	 * old one, so keys left out of props also disappear from the file.
	 */
	public static synchronized void setAgentConfig(Properties props)
	{
		agentConfig = props;
		Util.updatePropertyFile(CONFIG_FILE, props);
	}

	public static String getServerHost() { return agentConfig.getProperty("HOST"); }
	public static int getServerPort() { return Integer.parseInt(agentConfig.getProperty("PORT", "443")); }
	public static String getCustomerID() { return agentConfig.getProperty("CUSTOMERID"); }
	public static String getProductId() { return agentConfig.getProperty("PRDID"); }
	public static String getWmsServer() { return agentConfig.getProperty("DMS_HOSTNAME"); }
	public static String getAgentUniqueID() { return agentConfig.getProperty("AGENTUID"); }
	public static String getMonAgentID() { return agentConfig.getProperty("MONAGENTID"); }
	/**
	 * Only the exact lowercase text true turns the proxy on.
	 */
	public static boolean isProxyNeeded() { return "true".equals(agentConfig.getProperty("PROXY")); }
	public static String getProxyHost() { return agentConfig.getProperty("PROXY_HOST"); }
	public static String getProxyPort() { return agentConfig.getProperty("PROXY_PORT"); }
	public static String getProxyUser() { return agentConfig.getProperty("PROXY_USERNAME"); }
	public static String getProxyPwd() { return agentConfig.getProperty("PROXY_PASSWORD"); }
	public static String getCategory() { return agentConfig.getProperty("CATEGORY"); }
	public static String getAgentTimeZone() { return agentConfig.getProperty("TIMEZONE"); }
	/**
	 * Used as both the connect timeout and the socket read timeout in ZRAgentReportClient; a
	 * non-numeric value throws NumberFormatException.
	 */
	public static int getConnectionTimeout() { return Integer.parseInt(agentConfig.getProperty("CONNECTIONTIMEOUT", "30000")); }

	public static String getAgentVersion()
	{
		return "1.0.0";
	}

	public static int getMaxPoolSize()
	{
		// Read from disk on each call; a missing file or key gives 5.
		Properties props = Util.getFileAsProperties(CONF_DIR + "EUMServer.properties");
		return Integer.parseInt(props == null ? "5" : props.getProperty("agent.threadpoolsize", "5"));
	}

	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch(Exception e)
		{
			return "localhost";
		}
	}

	public static String getLocalIpAddr()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception e)
		{
			return "127.0.0.1";
		}
	}

	public static String getAgentOSDetails()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}
}
