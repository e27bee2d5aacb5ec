package com.cyvetra.connection;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * description This class represents a configuration for a server
 * connection.
 */
public final class ConnectionConfig {

    /**
     * The host address of the server.
     */
    private String host;

    /**
     * The port number of the server.
     */
    private int port;

    private String user;
    private String proxyHost;
    private int proxyPort;
    private boolean enabled = true;

    /**
     * Creates a new config based on the specified host address and port.
     *
     * @param host     the hostname or IP address of the server.
     * @param port     the port which the server is listening to for client connections.
     */
    public ConnectionConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final String getUser() {
        return this.user;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getPort() {
        return this.port;
    }

    public final void enable() {
        this.enabled = true;
    }

    /**
     * Returns a newly created Proxy instance if a proxy is used, and null if not.
     *
     * @return The newly created Proxy instance
     */
    public final Proxy getProxy() {
        Proxy proxy = null;
        if (proxyHost != null && !proxyHost.equals("")) {
            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);
        }

        return proxy;
    }
}
