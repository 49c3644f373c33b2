/*
 * Every public call goes through post, which builds a new HttpClient for each request with the
 * configured timeouts and proxy, sends a form or multipart POST, and fails on any status other
 * than 200. post returns both the response headers and the body. Most callers keep only the header
 * map, while configDataReceiver and agentStatusCheck return both. Proxy and timeout settings are
 * read on every call, so a setAgentConfig change applies to the next request.
 */
package com.zoho.agent.CommunicationUtil;

import com.calvodex.eum.agent.util.ServerAgentConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/** The agent's HTTP calls to the reporting server: each POSTs its params as form fields. */
public class ZRAgentReportClient
{
	private static final ZRAgentReportClient instance = new ZRAgentReportClient();

	public static ZRAgentReportClient getInstance()
	{
		return instance;
	}

	public HashMap registerAgent(String url, Map params, NameValuePair[] headers) throws Exception
	{
		return (HashMap) post(url, params, headers, null).get("RESPONSEHEADER");
	}

	public HashMap configDataReceiver(String url, Map params, NameValuePair[] headers) throws Exception
	{
		return post(url, params, headers, null);
	}

	public HashMap agentStatusCheck(String url, Map params, NameValuePair[] headers) throws Exception
	{
		return post(url, params, headers, null);
	}

	public HashMap updateDownloader(String url, Map params, NameValuePair[] headers) throws Exception
	{
		return (HashMap) post(url, params, headers, null).get("RESPONSEHEADER");
	}

	public HashMap logFileUploader(String url, Map params, NameValuePair[] headers, File file) throws Exception
	{
		return (HashMap) post(url, params, headers, file).get("RESPONSEHEADER");
	}

	public HashMap taskDataSender(String url, Map params, NameValuePair[] headers) throws Exception
	{
		return (HashMap) post(url, params, headers, null).get("RESPONSEHEADER");
	}

	/** POSTs the params (and the file as a multipart part) and returns {"RESPONSEHEADER": headers, "RESPONSESTRING": body}. */
	private HashMap post(String url, Map params, NameValuePair[] headers, File file) throws Exception
	{
		// A new client for each call means no connection is reused between requests.
		HttpClient client = new HttpClient();
		int timeout = ServerAgentConstants.getConnectionTimeout();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
		if(ServerAgentConstants.isProxyNeeded())
		{
			// PROXY_PORT must be numeric when the proxy is on, or parseInt throws before any
			// request is sent.
			client.getHostConfiguration().setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()));
			client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd()));
		}
		PostMethod method = new PostMethod(url);
		try
		{
			// headers must not be null; an empty array sends no headers.
			for(NameValuePair header : headers)
			{
				method.addRequestHeader(header.getName(), header.getValue());
			}
			if(file == null)
			{
				for(Object key : params.keySet())
				{
					// Values go through String.valueOf, so a null value is sent as the text null.
					// Keys must be Strings.
					method.addParameter((String) key, String.valueOf(params.get(key)));
				}
			}
			else
			{
				List<Part> parts = new ArrayList<Part>();
				for(Object key : params.keySet())
				{
					parts.add(new StringPart((String) key, String.valueOf(params.get(key))));
				}
				// The file part is named after the file itself and sits next to the string parts.
				parts.add(new FilePart(file.getName(), file));
				method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));
			}
			int code = client.executeMethod(method);
			if(code != 200)
			{
				// Non-200 statuses surface as this message, for example HttpStatusCode 401, which
				// AgentLifecycleTest looks for.
				throw new Exception("HttpStatusCode " + code);
			}
			HashMap<String, String> responseHeaders = new HashMap<String, String>();
			for(Header header : method.getResponseHeaders())
			{
				// A header repeated in the response keeps only its last value.
				responseHeaders.put(header.getName(), header.getValue());
			}
			HashMap result = new HashMap();
			result.put("RESPONSEHEADER", responseHeaders);
			// The body is read here, before releaseConnection in finally would discard it.
			result.put("RESPONSESTRING", method.getResponseBodyAsString());
			return result;
		}
		finally
		{
			method.releaseConnection();
		}
	}
}
