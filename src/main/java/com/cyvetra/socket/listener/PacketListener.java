/*
 * Receives packets; ConnectionManager uses it for control replies and send logging.
 */
package com.cyvetra.socket.listener;

import com.cyvetra.net.Packet;

/**
 * 接收返回包的接口
 * 
 *
 */
public interface PacketListener {
	
	public abstract void onPacket(Packet packet);

}
