package com.game.message;

import android.os.Build;

import com.game.core.GameUrls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.cyvetra.net.client.http.HttpRequest;
import com.cyvetra.net.client.http.StreamSource;
import com.cyvetra.net.client.http.SoundEffects;
import com.cyvetra.engine.core.GameEngine;

/**
 * 登入
 *
 */
public final class LoginRequest
{
	/**
	 * Sends the login request with the device description over HTTP.
	 */
	public static void sendLoginRequest(final String userId, final StreamSource source)
	{
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user", userId));
		params.add(new BasicNameValuePair("deviceType", "1"));
		params.add(new BasicNameValuePair("width", Integer.toString(GameEngine.getInstance().getScreenWidth())));
		params.add(new BasicNameValuePair("height", Integer.toString(GameEngine.getInstance().getScreenHeight())));
		params.add(new BasicNameValuePair("deviceName", Build.MODEL));
		params.add(new BasicNameValuePair("deviceDescription", String.format("%s_%s", Build.MODEL, Build.VERSION.RELEASE)));
		params.add(new BasicNameValuePair("client", "Alpha_0.1") );
		
		final HttpRequest httpRequest = new HttpRequest(GameUrls.baseUrl.concat("?time="+System.currentTimeMillis()), source, params);
		SoundEffects.getInstance().send(httpRequest);
	}
}
