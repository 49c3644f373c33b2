/*
 * Stand-in for the reporting server and its messaging service (WMS), which command the agent and
 * can't be had here. Plain, but it answers from what it is sent. Usage: <https-port> [--update <zip>]
 * (the zip is read on each download, so a zip removed meanwhile answers 404)
 * HTTPS on that port and WSS on 443 at /wsconnect, both with the self-signed keystore
 * stubs/standin.p12 for localhost. It prints every request and every frame the agent sends.
 * Lines on standard input: "ws <json>" sends a frame, "http <json>" queues messages for the next
 * config or status answer, "drop" closes the agent's WMS connections.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer
{
	private static final Set<String> agentIds = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private static final JSONArray queued = new JSONArray();
	private static int seq = 0;
	private static Path updateZip = null;

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		if(args.length > 2 && "--update".equals(args[1]))
		{
			updateZip = Paths.get(args[2]);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12")))
		{
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		ServerSocket https = ssl.getServerSocketFactory().createServerSocket(port);
		new Thread(() -> {
			while(true)
			{
				try
				{
					Socket socket = https.accept();
					new Thread(() -> serve(socket)).start();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		WebSocketServer wms = new Wms();
		wms.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
		wms.setReuseAddr(true);
		wms.start();
		System.out.println("Stand-in server: HTTPS on " + port + ", WSS on 443");

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for(String line = input.readLine(); line != null; line = input.readLine())
		{
			if(line.startsWith("ws "))
			{
				wms.broadcast(line.substring(3));
				System.out.println("WSS sent " + line.substring(3));
			}
			else if(line.startsWith("http "))
			{
				Object json = new JSONArray("[" + line.substring(5) + "]").get(0);
				synchronized(queued)
				{
					queued.putAll(json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json));
				}
				System.out.println("HTTP queued " + json);
			}
			else if(line.trim().equals("drop"))
			{
				wms.getConnections().forEach(WebSocket::close);
				System.out.println("WSS dropped");
			}
		}
	}

	private static void serve(Socket socket)
	{
		try(socket)
		{
			InputStream in = socket.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for(String line = readLine(in); !line.isEmpty(); line = readLine(in))
			{
				headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String path = requestLine[1];
			Map<String, String> params = new LinkedHashMap<String, String>();
			byte[] file = null;
			String type = headers.getOrDefault("content-type", "");
			if(type.contains("boundary="))
			{
				file = readMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
			}
			else
			{
				readForm(new String(body, StandardCharsets.ISO_8859_1), params);
			}
			System.out.println("HTTP " + requestLine[0] + " " + path + " " + params);
			Map<String, String> answer = new LinkedHashMap<String, String>();
			int status = 200;
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] content = new byte[0];
			if(name.equals("RegisterAgent"))
			{
				if(!params.getOrDefault("authtoken", "").isEmpty())
				{
					String id = newId();
					agentIds.add(id);
					answer.put("agentKey", id);
					answer.put("currenttime", String.valueOf(System.currentTimeMillis()));
					answer.put("tz", TimeZone.getDefault().getID());
				}
			}
			else if(name.equals("ConfigDataReceiver") || name.equals("ZRAgentStatusCheck"))
			{
				if(agentIds.contains(params.get("agentUniqueID")))
				{
					answer.put("agentKey", params.get("agentUniqueID"));
					synchronized(queued)
					{
						if(!queued.isEmpty())
						{
							answer.put("AGENT_TASK_AVALABLE", "true");
							content = queued.toString().getBytes(StandardCharsets.UTF_8);
							queued.clear();
						}
					}
				}
				else
				{
					status = 401;
				}
			}
			else if(name.equals("DataDownloader") && updateZip != null)
			{
				answer.put("headerurl", "https://" + headers.get("host") + "/update.zip");
			}
			else if(name.equals("update.zip") && updateZip != null && Files.exists(updateZip))
			{
				content = Files.readAllBytes(updateZip);
			}
			else if(name.equals("FileUploader"))
			{
				System.out.println("HTTP upload of " + (file == null ? 0 : file.length) + " bytes, entries " + zipEntries(file));
				answer.put("S", "200");
			}
			else if(name.equals("TaskDataSender"))
			{
				String result = params.getOrDefault("result", "");
				System.out.println("HTTP task response " + ("true".equals(params.get("isEncoded")) ? decode(result) : result));
				answer.put("status", "200");
			}
			else if(!name.equals("DataDownloader"))
			{
				status = 404;
			}
			StringBuilder response = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
			answer.forEach((key, value) -> response.append(key).append(": ").append(value).append("\r\n"));
			response.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws Exception
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int b = in.read(); b != -1 && b != '\n'; b = in.read())
		{
			if(b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Puts the name=value pairs of a form or query string into params. */
	private static void readForm(String text, Map<String, String> params)
	{
		for(String pair : text.split("&"))
		{
			if(pair.contains("="))
			{
				params.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
			}
		}
	}

	private static String newId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String decode(String text)
	{
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** Puts the text parts into params and returns the file part's bytes. */
	private static byte[] readMultipart(byte[] body, String boundary, Map<String, String> params) throws Exception
	{
		byte[] file = null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for(String part : text.split("--" + boundary.replace("\"", "")))
		{
			int split = part.indexOf("\r\n\r\n");
			if(split < 0)
			{
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - 2);
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if(head.contains("filename="))
			{
				file = value.getBytes(StandardCharsets.ISO_8859_1);
				params.put(name, "<file>");
			}
			else
			{
				params.put(name, value);
			}
		}
		return file;
	}

	private static String zipEntries(byte[] zip) throws Exception
	{
		StringBuilder entries = new StringBuilder();
		if(zip != null)
		{
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
			for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				entries.append(entries.length() == 0 ? "" : ", ").append(entry.getName());
			}
		}
		return "[" + entries + "]";
	}

	private static class Wms extends WebSocketServer
	{
		Wms()
		{
			super(new InetSocketAddress(443));
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake)
		{
			String resource = handshake.getResourceDescriptor();
			System.out.println("WSS connect " + resource);
			Map<String, String> params = new HashMap<String, String>();
			readForm(resource.substring(resource.indexOf('?') + 1), params);
			String uid = params.get("c");
			if(uid == null || !sessions.containsKey(uid) || !sessions.get(uid).equals(params.get("i")))
			{
				uid = newId();
				sessions.put(uid, newId());
			}
			JSONObject msg = new JSONObject().put("uid", uid).put("sid", sessions.get(uid));
			conn.send(new JSONArray().put(new JSONObject().put("mtype", "0").put("seq", String.valueOf(++seq)).put("msg", msg)).toString());
		}

		@Override
		public void onMessage(WebSocket conn, String frame)
		{
			System.out.println("WSS received " + frame);
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote)
		{
			System.out.println("WSS closed " + code + " " + reason);
		}

		@Override
		public void onError(WebSocket conn, Exception e)
		{
			System.out.println("WSS error " + e);
		}

		@Override
		public void onStart()
		{
		}
	}
}
