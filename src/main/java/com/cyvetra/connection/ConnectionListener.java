package com.cyvetra.connection;

/**
 * 一旦一个TCP连接建立，可以监听此连接发生的事件
 */
public interface ConnectionListener {
}
