/*
 * Builds the handshake sent when a connection opens: an HTTP-style GET request with a Host header,
 * then a normal frame whose body is ["connect",sessionId,"","",version]. The frame is eight bytes
 * giving the compressed body length, then the compressed bytes.
 */
package com.cyvetra.net;

import com.cyvetra.util.Compression;
import com.cyvetra.util.Utils;

import java.io.UnsupportedEncodingException;

/**
 * 连接服务器的数据包
 * 
 *
 */
public final class ConnectPacket extends Packet {

	/**
	 * @Fields sessionId : 连接的标识
	 */
	private String sessionId = "1";
	/**
	 * @Fields version : 版本号
	 */
	private String version = "1.0.0";
	/**
	 * @Fields host : 服务器IP地址
	 */
	private String host = "192.168.100.26";
	/**
	 * @Fields port : 连接的端口号
	 */
	private String port = "8000";
	/**
	 * @Fields handshakeRequest : 连接服务器的握手请求串
	 */
	private String handshakeRequest = "GET / HTTP/1.1\r\n" + "Host: " + host
			+ ":" + port + "\r\n" + "\r\n";

	/**
	 * Takes effect only if called before encode, which reads it when building the body.
	 */
	public final void setSessionId(String string) {
		sessionId = string;
	}

	@Override
	public final byte[] encode() throws UnsupportedEncodingException {
		byte[] bArray1 = handshakeRequest.toString().getBytes("UTF-8");

		StringBuffer sb = new StringBuffer();
		// sessionId is written without quotes, so the default gives ["connect",1,"","","1.0.0"]
		// followed by a newline.
		sb.append("[\"connect\",");
		sb.append(sessionId);
		sb.append(",");
		sb.append("\"\",\"\",\"");
		sb.append(version);
		sb.append("\"");
		sb.append("]\n");
		// The body keeps the uncompressed text, so loggers reading getBody see readable JSON.
		setBody(sb.toString());
		byte[] bArray2 = Compression.compress(sb.toString().getBytes("UTF-8"));
		// Layout is the request bytes, then eight length bytes, then the compressed body.
		byte[] bArray3 = new byte[bArray1.length + bArray2.length + 8];

		System.arraycopy(bArray1, 0, bArray3, 0, bArray1.length);
		System.arraycopy(
				Utils.padToEightBytes(Integer.toString(bArray2.length)), 0,
				bArray3, bArray1.length, 8);
		System.arraycopy(bArray2, 0, bArray3, bArray1.length + 8,
				bArray2.length);
		return bArray3;
	}
}
