/*
 * Replacement of the WMS client library's HttpRequestWrapper, with only the members the agent calls:
 * a connection's event, with the frame that came (the response) and the handshake's headers.
 */
package com.adventnet.wms.nioclient.http;

import java.util.Map;

public class HttpRequestWrapper
{
	private final Object request;
	private final Response response;

	public HttpRequestWrapper(Object request, String responseString, Map<String, String> responseHeaders)
	{
		this.request = request;
		this.response = new Response(responseString, responseHeaders);
	}

	public Response getResponse()
	{
		return response;
	}

	@Override
	public String toString()
	{
		return String.valueOf(request);
	}

	public static class Response
	{
		private final String responseString;
		private final Map<String, String> responseHeaders;

		Response(String responseString, Map<String, String> responseHeaders)
		{
			this.responseString = responseString;
			this.responseHeaders = responseHeaders;
		}

		public String getResponseString()
		{
			return responseString;
		}

		public Map<String, String> getResponseHeaders()
		{
			return responseHeaders;
		}
	}
}
