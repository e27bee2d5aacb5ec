package com.cyvetra.net.http;

import java.util.List;

import org.apache.http.NameValuePair;

/** A form POST (application/x-www-form-urlencoded) to url, answered through callback. */
public final class HttpRequest {
	final String url;
	final HttpCallback callback;
	final List<? extends NameValuePair> params;

	public HttpRequest(String url, HttpCallback callback, List<? extends NameValuePair> params) {
		this.url = url;
		this.callback = callback;
		this.params = params;
	}
}
