/*
 * Replacement of the WMS client library's HttpRequestEventListener: the calls a connection makes
 * to the agent. This replacement makes onConnect, onResponse, onDisconnect and onConnectError.
 */
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener
{
	void onConnectError(HttpRequestWrapper req);

	void onReadTimeout(HttpRequestWrapper req);

	void onConnect(HttpRequestWrapper req);

	void onSubmit(HttpRequestWrapper req);

	void onSubmitError(HttpRequestWrapper req);

	void onResponse(HttpRequestWrapper req);

	void onResponseError(HttpRequestWrapper req);

	void onDisconnect(HttpRequestWrapper req);
}
