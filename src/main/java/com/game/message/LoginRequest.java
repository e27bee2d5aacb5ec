/*
 * Sends the login call over HTTP rather than as a Packet. It gathers the user id and device
 * details into form parameters, then hands an HttpRequest to the shared HttpDispatcher, which
 * reports back through the given callback.
 */
package com.game.message;

import android.os.Build;

import com.game.core.GameUrls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.cyvetra.net.http.HttpRequest;
import com.cyvetra.net.http.HttpCallback;
import com.cyvetra.net.http.HttpDispatcher;
import com.cyvetra.engine.core.ParkerGame;

/**
 * 登入
 *
 */
public final class LoginRequest
{
	/**
	 * Sends the login request with the device description over HTTP.
	 */
	public static void sendLoginRequest(final String userId, final HttpCallback source)
	{
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user", userId));
		params.add(new BasicNameValuePair("deviceType", "1"));
		// The screen size comes from the running ParkerGame instance, so that instance must exist
		// before login is sent.
		params.add(new BasicNameValuePair("width", Integer.toString(ParkerGame.getInstance().getScreenWidth())));
		params.add(new BasicNameValuePair("height", Integer.toString(ParkerGame.getInstance().getScreenHeight())));
		params.add(new BasicNameValuePair("deviceName", Build.MODEL));
		params.add(new BasicNameValuePair("deviceDescription", String.format("%s_%s", Build.MODEL, Build.VERSION.RELEASE)));
		params.add(new BasicNameValuePair("client", "Alpha_0.1") );
		
		// The current time in milliseconds is appended as a query parameter, so each login URL is
		// different.
		final HttpRequest httpRequest = new HttpRequest(GameUrls.baseUrl.concat("?time="+System.currentTimeMillis()), source, params);
		HttpDispatcher.getInstance().send(httpRequest);
	}
}
