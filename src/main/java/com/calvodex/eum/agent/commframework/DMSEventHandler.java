/*
 * Receives the callbacks of one WebSocketRequest for DMSClient. onConnect and onSubmit only log.
 * onResponse logs a masked copy of the text and passes the raw text to DMSClient.HandleResponse.
 * Connect, read-timeout, submit, response and disconnect errors all call
 * DMSClient.handleDisconnect. Each acting callback locks this handler, and DMSClient creates one
 * handler per request, so the lock orders callbacks of one connection only.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.calvodex.eum.util.EUMLog;

import java.util.Date;

public class DMSEventHandler implements HttpRequestEventListener
{

	
	public void onConnectError(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON CONNECT ERROR ] "+req);
		synchronized (this)
		{
			try
			{
				// handleDisconnect sleeps 10 to 30 s while holding this lock, so other callbacks
				// on this handler wait that long.
				DMSClient.handleDisconnect();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	public void onReadTimeout(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON READ TIMEOUT ] "+req);
		synchronized (this)
		{
			try
			{
				DMSClient.handleDisconnect();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	
	public void onConnect(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON CONNECT ] "+req);
	}

	
	public void onSubmit(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON SUBMIT ] "+req);
	}
	
	
	public void onSubmitError(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON SUBMIT ERROR ] "+req);
		synchronized (this)
		{
			try
			{
				DMSClient.handleDisconnect();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	public void onResponse(HttpRequestWrapper req)
	{
		try
		{
			
			synchronized (this)
			{
				String response = req.getResponse().getResponseString();
				// Only the logged copy is masked. HandleResponse receives the raw response with
				// the real values.
				// mask db password values before logging the response
				String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,]+,", "$1\"******\"");
				EUMLog.log("SYSOUT","[ WMS ] [ ON RESPONSE ] , Time : "+System.currentTimeMillis()+ " "+new Date()+" RESPONSE : "+repLog+" RESPONSE HEADERS "+req.getResponse().getResponseHeaders());
				DMSClient.HandleResponse(response);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void onResponseError(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON RESPONSE ERROR ]  , "+req);
		synchronized (this)
		{
			try
			{
				DMSClient.handleDisconnect();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	public void onDisconnect(HttpRequestWrapper req)
	{
		EUMLog.log("SYSOUT","[ WMS ] [ ON DISCONNECT ] "+req);
		synchronized (this)
		{
			try
			{
				DMSClient.handleDisconnect();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
}
