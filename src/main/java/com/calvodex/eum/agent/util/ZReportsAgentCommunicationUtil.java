/*
 * Builds the request headers and form-parameter maps the agent sends to its server, through one
 * lazily created shared instance. Each param-map call fills a fresh map from the identity, host
 * and version values held in ServerAgentConstants. The named wrapper methods choose the request
 * type, and that type decides which extra fields are added. The nested AgentOS enum turns the
 * running OS into the small integer sent as the platform parameter.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.SystemUtils;

public class ZReportsAgentCommunicationUtil {

	private NVPair[] headersPair = null;
	private NameValuePair[] headersNV = null;
	private StringBuilder params = null;
	/**
	 * Holds the map from the most recent params call; every call assigns a new map here, so a map
	 * already returned is not altered by later calls.
	 */
	HashMap<String, String> paramValues = null;
	private static ZReportsAgentCommunicationUtil commUtil = null;

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ZReportsAgentCommunicationUtil getInstance() {
		if (commUtil == null) {
			commUtil = new ZReportsAgentCommunicationUtil();
		}
		return commUtil;
	}

	/**
	 * Builds a new five-entry header array on every call, with the agent's monitor ID and version
	 * sent as custom headers; an exception while building is printed and the array is returned
	 * anyway.
	 */
	public NameValuePair[] getHeadersPair() {
		try {
			headersNV = new NameValuePair[5];
			headersNV[0] = new NameValuePair("Pragma", "no-cache");
			headersNV[1] = new NameValuePair("Connection", "Keep-Alive");
			headersNV[2] = new NameValuePair("Accept-Language", "en-us");
			headersNV[3] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersNV[4] = new NameValuePair("agentVersion", ServerAgentConstants.getAgentVersion());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return headersNV;
	}

	/**
	 * Every map gets agentUniqueID; a null request type adds nothing else, which is what the
	 * status-check and file-upload wrappers rely on. Registration, update and task-data requests
	 * also get the AgentOS platform code and os.arch. Every non-null type then gets requestType,
	 * host name, IP, OS details and version.
	 */
	public Map getAgentCommunicationParamsMap(String requestType) {
		paramValues = new HashMap<String, String>();
		paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
		if (requestType != null) {
			if ((requestType == "RegisterZRAgent") || (requestType == "UpdateAgent")
					|| (requestType == "TaskDataReceiver")) {
				paramValues.put("platform", Integer.toString(AgentOS.getOS()));
				paramValues.put("bitsize", System.getProperty("os.arch"));

				// Registration sends the configured agent time zone, or else the JVM default
				// zone's short non-daylight name, plus the customer ID as authtoken.
				if (requestType == "RegisterZRAgent") {
					paramValues.put("timezone",
							ServerAgentConstants.getAgentTimeZone() == null
									? Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT)
									: ServerAgentConstants.getAgentTimeZone());
					paramValues.put("authtoken", ServerAgentConstants.getCustomerID());
				}
				if (requestType == "UpdateAgent") {
					// Update requests add t=updateprobe on top of the platform fields.
					paramValues.put("t", "updateprobe");
				}
			}

			paramValues.put("requestType", requestType);
			paramValues.put("monagentDNS", ServerAgentConstants.getHostName());
			paramValues.put("IpAddress", ServerAgentConstants.getLocalIpAddr());
			paramValues.put("agentdetails", ServerAgentConstants.getAgentOSDetails());
			paramValues.put("agentVersion", ServerAgentConstants.getAgentVersion());
		}

		return paramValues;
	}

	/**
	 * Builds the map for returning a task result: the response string is URL-encoded as UTF-8 and
	 * isEncoded=true flags that. If encoding throws, the failure is logged and the map holds only
	 * action.
	 */
	public Map getAgentTaskDataSenderParamMap(String action, String responseString) {
		try {
			paramValues = new HashMap<String, String>();

			paramValues.put("action", action);
			paramValues.put("result", URLEncoder.encode(responseString, "UTF-8"));
			paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
			paramValues.put("isEncoded", "true");
		} catch (UnsupportedEncodingException e) {
			EUMLog.log(" Exception while encoding resultset" + responseString);
		}
		return paramValues;
	}

	public Map getRegisterAgentParamsMap() {
		return getAgentCommunicationParamsMap("RegisterZRAgent");
	}

	public Map getConfigDataReceiverParamsMap() {
		return getAgentCommunicationParamsMap("TaskDataReceiver");
	}

	public Map getZRAgentStatusCheckParamsMap() {
		return getAgentCommunicationParamsMap(null);
	}

	public Map getZRAgentDataDownloaderParamsMap() {
		return getAgentCommunicationParamsMap("UpdateAgent");
	}

	public Map getFileUploaderParamsMap() {
		return getAgentCommunicationParamsMap(null);
	}

	/**
	 * Each constant carries its platform code and whether SystemUtils reports the current OS as
	 * that family; Unknown is true only when none of the other three are.
	 */
	public enum AgentOS {
		Windows(0, SystemUtils.IS_OS_WINDOWS), Linux(1, SystemUtils.IS_OS_LINUX), //No I18N
		Mac(2, SystemUtils.IS_OS_MAC),
		Unknown(3, !SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC); //No I18N

		boolean isIt;
		int osInt;

		AgentOS(int os, boolean isIt) {
			this.osInt = os;
			this.isIt = isIt;
		}

		/**
		 * Returns the code of the first constant whose flag is set, in declaration order; on
		 * Linux, Windows is false and Linux true, so the result is 1. The final return covers the
		 * case where no flag is set.
		 */
		public static int getOS() {
			for (AgentOS os : AgentOS.values()) {
				if (os.isIt) {
					return os.osInt;
				}
			}
			return Unknown.osInt;
		}
	}
}
