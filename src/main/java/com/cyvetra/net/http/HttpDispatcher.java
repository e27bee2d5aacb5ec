/*
 * Runs form POSTs one after another on a single daemon worker and reports each outcome to the
 * request's callback on that same thread. send() queues a task; post() encodes the params, writes
 * them, checks the status and reads the UTF-8 body. An IOException becomes onFailure with the
 * exception text, and a returned body becomes onSuccess. The shared instance is created lazily
 * under the class lock and cleared by shutdown().
 */
package com.cyvetra.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

/** Sends HttpRequests one at a time on a background thread and calls their callbacks there. */
public final class HttpDispatcher {
	private static HttpDispatcher instance;
	/**
	 * A single-thread executor keeps requests in submission order, so a later send never overtakes
	 * an earlier one.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "http dispatcher");
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized HttpDispatcher getInstance() {
		if (instance == null) {
			instance = new HttpDispatcher();
		}
		return instance;
	}

	public void send(final HttpRequest request) {
		executor.execute(() -> {
			String result;
			try {
				result = post(request);
			} catch (IOException e) {
				if (request.callback != null) {
					request.callback.onFailure(request.url, e.toString());
				}
				return;
			}
			if (request.callback != null) {
				request.callback.onSuccess(result);
			}
		});
	}

	/** Stops taking requests (those queued still run); the next getInstance() makes a new dispatcher. */
	public void shutdown() {
		executor.shutdown();
		// The slot is cleared only while it still holds this dispatcher, so an old dispatcher's
		// shutdown cannot drop a newer one.
		synchronized (HttpDispatcher.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private static String post(HttpRequest request) throws IOException {
		StringBuilder form = new StringBuilder();
		if (request.params != null) {
			for (NameValuePair pair : request.params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as an empty string, so pairs a=null and b="x y" encode as
				// a=&b=x+y.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length mode sends this byte count as Content-Length, so it must match exactly
			// what is written below.
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int status = connection.getResponseCode();
			// Integer division groups the status: 204 / 100 is 2 and passes, while 302 or 404
			// throw and end in onFailure.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					text.write(buffer, 0, n);
				}
			}
			return text.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
