/*
 * Keep-alive packet whose body is always ["heartBeat"], framed like any Packet with eight length
 * bytes followed by the compressed body.
 */
package com.cyvetra.net;

import com.cyvetra.util.Compression;
import com.cyvetra.util.Utils;

import java.io.UnsupportedEncodingException;

/**
 * 心跳包
 * 
 */
public final class HeartBeatPacket extends Packet {
	/**
	 * @Fields count : 心跳包的计数
	 */
	public static int count = 0;


	@Override
	public final byte[] encode() throws UnsupportedEncodingException {
		// The body is fixed inside encode, so any body set beforehand is overwritten.
		setBody("[\"heartBeat\"]");
		byte compressed[] = Compression.compress(getBody().toString()
				.getBytes("UTF-8"));
		byte result[] = new byte[compressed.length + 8];
		System.arraycopy(Utils.padToEightBytes(Integer.toString(compressed.length)), 0,
				result, 0, 8);
		System.arraycopy(compressed, 0, result, 8, compressed.length);
		return result;
	}

}
