/*
 * Decides whether a received packet goes to the listener registered with this filter.
 */
package com.cyvetra.socket.filter;

import com.cyvetra.net.Packet;

/**
 * 返回包的过滤器接口
 * 
 *
 */
public interface PacketFilter {
	
	public abstract boolean accepts(Packet packet);

}
