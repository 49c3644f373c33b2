/*
 * Keeps one static WebSocket connection to the WMS server and restores it after failures. The
 * first connect registers the agent by id, product and customer key. The server's mtype 0 message
 * supplies a uid and sid, and once a sid is held every later connect resumes that session instead.
 * DMSEventHandler instances attached to each request pass response text to HandleResponse and send
 * every failure to handleDisconnect, which closes the request, waits and connects again.
 * HandleResponse acknowledges numbered messages, handles session and error mtypes itself and
 * forwards all other messages to WMSAdapter.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is responsible for wms initiation and methods for closing wms connection. 
 *
 */
public class DMSClient
{
	/**
	 * Current connection, replaced on each connect; HandleResponse writes acks through it and
	 * StopConnectivity closes it.
	 */
	private static WebSocketRequest request = null;
	/**
	 * Counts -2/-5 responses for the life of the class; only HandleResponse changes it, by
	 * incrementing.
	 */
	private static  int retryCount = 0;
	
	/**
	 * Set from the mtype 0 message; a non-null sid selects the resume path in
	 * initializeConnectivity and handleDisconnect.
	 */
	private static String uid = null;
	private static String sid = null;
	
	private static boolean isConnectivityThreadInitialized = false;
	
	/**
	 * Sets up selector pools for ports 443 and 80, the data processor, the event dispatcher and
	 * SSL limited to the WMS host, once per class; later calls only log.
	 */
	private static void initializeConnectivityThreads() throws Exception
	{
				
		if(!isConnectivityThreadInitialized)
		{
			
			SelectorPoolFactory.init(443, 2);
			SelectorPoolFactory.init(80, 2, 0,1);
			
			NIONetDataProcessor.initialize(2, 2);
			EventDispatcher.initialize(2);
			
			SSLManager.setValidDomains(ServerAgentConstants.getWmsServer());
			SSLManager.initializeClientManager();

			isConnectivityThreadInitialized = true;
		}
		else
		{
			EUMLog.log("SYSOUT","[ WMS ] [ CONNECTIVITY THREADS ALREADY INITIALIZED ] ");
		}
	}
	
	public static void initializeConnectivity() throws Exception
	{
		
		// The NIO threads and SSL manager have to exist before any WebSocketRequest below is
		// created and connected.
		initializeConnectivityThreads();
		
		try
		{
			// Without a sid this is a fresh registration; with one, the reconnect path resumes the
			// session instead.
			if(sid == null)
			{
				EUMLog.log("SYSOUT","[ WMS ] [ INITIALIZE CONNECTIVITY ] ");
								
				DMSEventHandler impl = new DMSEventHandler();
		    
				request = new WebSocketRequest(getWMSServer(), 443, impl);
				request.setPingInterval(15);
				
				
				request.setRequestURI("/wsconnect");
				if(ServerAgentConstants.isProxyNeeded())
				{
					request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
				}

				request.addParam("zuid",ServerAgentConstants.getAgentUniqueID());
				request.addParam("prd",ServerAgentConstants.getProductId());
				request.addParam("config","16");
				request.addParam("key",ServerAgentConstants.getCustomerID());

				request.connect();

			}
			else
			{
				reinitializeConnectivity();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Resumes a session with c=uid, a key extended by the category and i=sid. If building or
	 * connecting throws, handleDisconnect waits and comes back here, repeating until a connect
	 * call returns normally.
	 */
	public static void reinitializeConnectivity()
	{
		try
		{
			DMSEventHandler impl = new DMSEventHandler();
		    
			EUMLog.log("SYSOUT","[ WMS ] [ RE - INITIALIZE CONNECTIVITY ] ");
			
			request = new WebSocketRequest(getWMSServer(), 443, impl);
			request.setPingInterval(15);
			
			if(ServerAgentConstants.isProxyNeeded())
			{
				request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}

			request.setRequestURI("/wsconnect");
			request.addParam("c", uid);
			request.addParam("key",ServerAgentConstants.getCustomerID()+"_category_"+ServerAgentConstants.getCategory());
			// The sid goes into the query string, so it is URL-encoded first.
			request.addParam("i", URLEncoder.encode(sid));
			
			request.connect();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handleDisconnect();
		}
		
	}
	
	public static void StopConnectivity()
	{
		// Closes only an open request, so a repeat call does nothing.
		if(!request.isClosed())
		{
			request.close();
		}
	}
	
	public static String getWMSServer()
	{
		// Builds the wss URL from the configured host; the port, 443, is passed separately.
		return "wss://"+ServerAgentConstants.getWmsServer();
	}
	
	

	/**
	 * This method will map the response from WMS Server into objects using HttpDataWraper. 
	 * Once que is added by the wms, <b> mtype: 0 </b> will be obtained for connect and a uid and sid will be obtained
	 * <br>If <b> mtype:-2 </b> or <b> mtype:-5 </b>, authentication failure/unauthorised user error will be obtained; 
	 * the ws connection is retried up to 4 times. Then retrying stops. 
	 * <br> If <b> mtype:-1 </b>, it should be re-registered!!. 
	 * 
	 */
	public static void HandleResponse(String response)
	{
		try
		{
			// The raw text decodes to a list of Hashtable messages, handled in arrival order.
			ArrayList al = (ArrayList)HttpDataWraper.getObject(response);
			Iterator itr = al.iterator();
			while(itr.hasNext())
			{
				Hashtable ht = (Hashtable)itr.next();
				// Each message carrying seq is acknowledged before it is handled, for example seq
				// 42 sends {"s":"42"}.
				if(ht.get("seq") != null)
				{
					String data = "{\"s\":\""+ht.get("seq")+"\"}";
					EUMLog.log("SYSOUT","Ack : "+data);
					request.write(data);
				}
				// A message without mtype parses "null" and throws, and the catch below then drops
				// the rest of the batch.
				int mtype = Integer.parseInt(""+ht.get("mtype"));

				if(mtype == 0)														           
				{
					Hashtable<String, String> details = (Hashtable<String,String>)ht.get("msg");
					uid = details.get("uid");
					sid = details.get("sid");
					continue;
				}
				else if(mtype == -2 || mtype == -5)
				{
					retryCount++;
					EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : "+retryCount);
					// Reconnects on the 1st to 4th failure; from the 5th (retryCount 5) on it only
					// logs.
					if(retryCount < 5)
					{
						WMSAdapter.processReconnectRequest("Reconnect Due to WMS Response is -2 or -5 | Retrying : "+retryCount);
					}
					else
					{
						EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : "+retryCount+". All Retries Done. Going to Stop WMS.");
					}
				}
				else if(mtype == -1)
				{
					EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"]. Re-Registering");
					WMSAdapter.processReconnectRequest("Reconnect Due to WMS Response is "+mtype+" | Re-Registering ");
				}
				else if(mtype == -11)
				{
					EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"]. Web socket session closed");
				}
				else
				{
					// Any other mtype goes to WMSAdapter on its own, wrapped in a one-element
					// list.
					WMSAdapter.handleWmsEvent(new ArrayList(Collections.singletonList(ht)));
				}
			
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * 	This method will check whether the session id is not null and obtain the connection or reconnection. 
	 *  In reconnect, the uid and sid are passed. 
	 */
	public static void handleDisconnect()
	{
		try
		{
			if(sid != null)
			{
				StopConnectivity();
				EUMLog.log("SYSOUT","[ WMS ] [ ON RECONNECT ] "+request);
				// Waits 10 s before resuming a session, against 30 s before a fresh registration
				// below.
				Thread.sleep(10*1000l);
			
				reinitializeConnectivity();
			}
			else
			{
				StopConnectivity();
				EUMLog.log("SYSOUT","[ WMS ] [ ON RECONNECT ] "+request);
				Thread.sleep(30*1000l);
				
				// Calls initializeConnectivity, which still resumes instead if a sid arrived
				// during the wait.
				initializeConnectivity();
			}
		}
		 catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
