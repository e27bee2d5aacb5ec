/*
 * Connection lifecycle callbacks; ConnectionManager calls onError with a message when opening the
 * socket fails.
 */
package com.cyvetra.socket.listener;

/**
 * 连接socket时的回调方法
 *
 */
public interface ConnectionCallback {
	
	public abstract void onConnected();
	
	public abstract void onError(String errMsg);
	
	public abstract void onClosed();

}
