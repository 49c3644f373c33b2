/*
 * Replacement of the WMS client library's WebSocketRequest, with only the members the agent calls,
 * handing the connection on to Java-WebSocket. The listener is called on the EventDispatcher's
 * threads: onConnect when open, onResponse for each frame, onDisconnect when the server closes or
 * the link drops, onConnectError when it can't connect. A close the agent asks for calls none.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketRequest
{
	private final String server;
	private final int port;
	private final HttpRequestEventListener listener;
	private String requestURI = "/";
	private final StringBuilder query = new StringBuilder();
	private int pingInterval = 60;
	private Proxy proxy = Proxy.NO_PROXY;
	private Client client = null;
	private volatile boolean closedByAgent = false;

	/** server is "wss://host" or "ws://host". */
	public WebSocketRequest(String server, int port, HttpRequestEventListener listener)
	{
		this.server = server;
		this.port = port;
		this.listener = listener;
	}

	public void setRequestURI(String requestURI)
	{
		this.requestURI = requestURI;
	}

	public void addParam(String name, String value)
	{
		query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
			.append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}

	/** Seconds between pings; a link that answers none is dropped. */
	public void setPingInterval(int seconds)
	{
		pingInterval = seconds;
	}

	public void setProxy(String host, int proxyPort, String user, String password)
	{
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, proxyPort));
		if(user != null && !user.isEmpty())
		{
			Authenticator.setDefault(new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(user, String.valueOf(password).toCharArray());
				}
			});
		}
	}

	public void connect() throws Exception
	{
		if(!SelectorPoolFactory.isInitialized(port) || !NIONetDataProcessor.isInitialized())
		{
			throw new IllegalStateException("WMS connectivity threads are not initialized for port " + port);
		}
		URI uri = URI.create(server + ":" + port + requestURI + query);
		client = new Client(uri);
		if("wss".equals(uri.getScheme()))
		{
			client.setSocketFactory(SSLManager.getSocketFactory(uri.getHost()));
		}
		client.setProxy(proxy);
		client.setConnectionLostTimeout(pingInterval);
		client.connect();
	}

	public void write(String data)
	{
		client.send(data);
	}

	public boolean isClosed()
	{
		return client == null || client.isClosed() || closedByAgent;
	}

	public void close()
	{
		closedByAgent = true;
		client.close();
	}

	@Override
	public String toString()
	{
		return "WebSocketRequest " + server + ":" + port + requestURI;
	}

	private class Client extends WebSocketClient
	{
		private final Map<String, String> headers = new HashMap<String, String>();
		private boolean opened = false;

		Client(URI uri)
		{
			super(uri);
		}

		private void dispatch(String frame, Consumer<HttpRequestWrapper> call)
		{
			HttpRequestWrapper event = new HttpRequestWrapper(WebSocketRequest.this, frame, headers);
			EventDispatcher.dispatch(WebSocketRequest.this, () -> call.accept(event));
		}

		@Override
		public void onOpen(ServerHandshake handshake)
		{
			handshake.iterateHttpFields().forEachRemaining(name -> headers.put(name, handshake.getFieldValue(name)));
			opened = true;
			dispatch(null, listener::onConnect);
		}

		@Override
		public void onMessage(String frame)
		{
			dispatch(frame, listener::onResponse);
		}

		@Override
		public void onClose(int code, String reason, boolean remote)
		{
			if(!closedByAgent)
			{
				dispatch(null, opened ? listener::onDisconnect : listener::onConnectError);
			}
		}

		@Override
		public void onError(Exception e)
		{
			System.err.println("[ WMS ] " + WebSocketRequest.this + " : " + e);
		}
	}
}
