/*
 * Adds nothing to NameValuePair, so an NVPair works wherever the library expects one.
 */
package com.calvodex.eum.url.httpclient;

import org.apache.commons.httpclient.NameValuePair;

/** A header or form field: a name and its value, as commons-httpclient's NameValuePair. */
public class NVPair extends NameValuePair
{
	public NVPair(String name, String value)
	{
		super(name, value);
	}
}
