/*
 * Collects the SDK's helpers: debug logging behind one switch, MD5 hex digests, form encoding of a
 * Bundle, a blocking HTTP call that sends that encoding as a query or a form body, and readers of
 * device, SIM and network details. Every device reader returns an empty string instead of null
 * when the information is unavailable.
 */
package com.talsaren.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 工具: 日志, 签名, HTTP 请求和设备信息
 */
public final class TalsaRenUtil {
	/** 签名密钥 (fplay 的 sign = md5(mob_id + game_code + KEY)), TalsaRen 为每个游戏分配 */
	public static String KEY = "TALSAREN_KEY";
	/**
	 * Off by default, so logd prints nothing until a caller sets it.
	 */
	public static boolean ENABLE_LOG = false;

	public static void logd(String tag, String msg) {
		if (ENABLE_LOG) {
			Log.d(tag, msg);
		}
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, so each
			// byte gives exactly two lowercase hex digits and the digest is 32 characters long.
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Failures are rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/** k1=v1&k2=v2, UTF-8 编码 */
	public static String encodeUrl(Bundle params) {
		if (params == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				// A value stored under another type reads as null here and, like a null value, is
				// sent as empty: key a with null gives a=, while a value "x y" is encoded as x+y.
				String value = params.getString(key);
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * GET: 参数加在 url 后; 其他 (POST): 参数作为表单体发送.
	 * 404 抛 FileNotFoundException, 其他连接错误抛 IOException.
	 * @param userAgent 非空时作为 User-Agent
	 */
	public static String openUrl(String url, String method, Bundle params,
			String userAgent) throws IOException {
		// GET with no parameters keeps the URL as given; any method other than exactly GET takes
		// the body path below.
		if (method.equals("GET") && params != null && !params.isEmpty()) {
			url = url + "?" + encodeUrl(params);
		}
		logd("TalsaRen-Util", method + " URL: " + url);
		// The 15 s limit applies separately to connecting and to each read.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (userAgent != null && !userAgent.equals("")) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		try {
			// Method and doOutput are set before getOutputStream opens the connection, since
			// neither can change once it is connected.
			if (!method.equals("GET")) {
				byte[] body = encodeUrl(params).getBytes("UTF-8");
				conn.setRequestMethod(method);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The whole response is collected in 4096-byte chunks before decoding as UTF-8, so a
			// multi-byte character split across chunks still decodes correctly.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when getInputStream throws, so error replies also release the connection.
			conn.disconnect();
		}
	}

	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}

	public static String getLocalDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException leaves id null, which sends it to the ANDROID_ID fallback below.
			id = tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
			// 新系统不再给出 IMEI
		}
		if (id == null || id.equals("")) {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static String getLocalIpAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// A 4-byte address is IPv4, so IPv6 addresses are skipped and the first
					// non-loopback IPv4 in enumeration order wins.
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			logd("TalsaRen-Util", "getLocalIpAddress:" + e.getMessage());
		}
		return "";
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String mac = wifi == null || wifi.getConnectionInfo() == null ? null
				: wifi.getConnectionInfo().getMacAddress();
		return mac == null ? "" : mac;
	}

	/** MCC+MNC */
	public static String getLocalSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm == null ? null : tm.getSimOperator();
		return op == null ? "" : op;
	}

	public static String getLocalNetwordTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// The type name is for example WIFI or MOBILE; no active network gives an empty string.
		return info == null ? "" : info.getTypeName();
	}
}
