package com.cyvetra.net.http;

/** The answer to an HttpRequest, called on the dispatcher's background thread. */
public interface HttpCallback {

	/** The response body of a 2xx answer. */
	void onSuccess(String result);

	/** Any other status, or no answer at all. */
	void onFailure(String url, String errors);
}
