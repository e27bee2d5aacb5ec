/*
 * Logs the body of each packet given to it, with the current time in milliseconds;
 * ConnectionManager adds it to the Connection without a filter.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

/**
 * 打印发送包的日志
 * 
 *
 */
final class PacketSendLogger implements PacketListener {

	final ConnectionManager owner;

	PacketSendLogger(ConnectionManager manager) {

		owner = manager;
	}

	@Override
	public final void onPacket(Packet packet) {
		AppLog.debug(this, "发出的数据包时间("+System.currentTimeMillis()+"):" + packet.getBody());
	}
}
