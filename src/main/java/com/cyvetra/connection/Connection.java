/*
 * Holds one TCP socket to the configured host and port and owns the PacketWriter and PacketReader
 * that move packets over its streams. connect() opens the socket with up to three attempts, then
 * creates or re-initialises the writer and reader, starts their threads, marks the link connected
 * and starts the heartbeat; sendPacket() is accepted only after that. Outgoing packets go through
 * notifyHolders before they are queued and notifyFilterListeners after. Incoming packets are
 * pushed by the reader thread into each PacketQueue in queue and handed to packetListeners.
 * reset() clears all five registries, stops both workers and closes the streams and socket.
 */
package com.cyvetra.connection;

import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.ConnectionCallback;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 1、链接能够监听到某些事件
 * 2、逻辑控制等部分可以添加监听，但是监听的内容主要用于服务器主动推的部分。
 */
public final class Connection {
    /**
     * PacketWriter和PacketReader用于写出和读取此链接的数据包
     */
    PacketWriter writer;
    /**
     * Kept across reconnects together with writer: connect() builds new ones only when either is
     * null, otherwise it calls init() on the existing objects.
     */
    PacketReader reader;

    /**
     * 此链接使用的输入流，字节字符都可以，主要是用于从socket中读数据
     */
    protected InputStream input;

    /**
     * 此链接使用的输出流，字节字符都可以，主要用于像socket中输出字节或者字符数据
     */
    protected OutputStream output;

    /**
     * Replaced on every connect attempt; closeStreams() closes the previous socket first.
     */
    private Socket socket;
    private String serviceName;
    /**
     * Set to true only at the end of a successful connect() and back to false by reset();
     * sendPacket() refuses to send while it is false.
     */
    private boolean connected = false;

    //静态的单例对象
    private static Connection instance = new Connection();

    /**
     * 监听链接产生的链接事件处理
     */
    protected final Collection callbacks = new CopyOnWriteArrayList();

    /**
     * 监听订阅
     */
    protected final Collection queue = new ConcurrentLinkedQueue();

    /**
     * 在收到一个包之后，监听者可以被告知
     */
    protected final Map packetListeners = new ConcurrentHashMap();

    /**
     * 在包放入发送队列之后，监听者们可以收到写包的事件通知
     */
    protected final Map filterListeners = new ConcurrentHashMap();

    /**
     * 在包放入发送队列之前，持有者可以收到通知
     */
    protected final Map holders = new ConcurrentHashMap();

    /**
     * Required by connect(), which throws ConnectionException when it is null, as it is for an
     * object built by the private constructor.
     */
    ConnectionConfig config;

    /**
     * Used only for the static instance; leaves config null.
     */
    private Connection() {
    }

    /**
     * 通过指定链接配置信息，来创建一个链接
     *
     * @param config 链接配置信息
     */
    public Connection(ConnectionConfig config) {
        this.config = config;
    }

    /**
     * 关闭socket连接，并关闭相关的输入输出流和reader,writer
     */
    private void closeStreams() {
        // Stops the reader and writer by setting their done flags before the streams are closed.
        // The reader's executor is shut down rather than cut off, so ReaderTasks already submitted
        // still run.
        if (reader != null) {
            reader.finish();
        }
        if (writer != null) {
            writer.stop();
        }
        if (input != null) {
            try {
                input.close();
            } catch (Throwable ignore) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Throwable ignore) {
            }
            output = null;
        }
        // When no socket was ever opened, the NullPointerException from this call is caught here
        // as well.
        try {
            socket.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * 获取此连接使用的输出流
     */
    public final OutputStream getOutputStream() {
        return this.output;
    }

    /**
     * 注册链接事件回调
     */
    public final void addCallback(ConnectionCallback callback) {
        // Duplicates are found with contains(), so a callback that is equal to one already
        // registered is ignored, and null is ignored.
        if (callback != null && !this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    /**
     * 添加包监听器，使用监听器来侦听数据包
     */
    public final void addPacketListener(PacketListener listener) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        // This overload stores the listener with no filter in filterListeners, so it hears every
        // packet that send() queues for output, not packets read from the socket. Calling it again
        // with the same listener replaces the entry.
        ListenerEntry entry = new ListenerEntry(listener, null);
        this.filterListeners.put(listener, entry);
    }

    /**
     * 添加一个数据包监听器
     */
    public final void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        // The first registration wins: calling again with the same listener and a different filter
        // leaves the old filter in place.
        if (!this.packetListeners.containsKey(listener)) {
            ListenerEntry entry = new ListenerEntry(listener, filter);
            this.packetListeners.put(listener, entry);
        }
    }

    /**
     * 分发包的数据
     *
     * @param packet 包对象
     */
    protected final void notifyFilterListeners(Packet packet) {
        // Runs on the thread that called sendPacket(). An exception from a listener is not caught
        // and reaches that caller.
        Collection entryList = this.filterListeners.values();
        for (Iterator<ListenerEntry> it = entryList.iterator(); it.hasNext(); ) {
            ListenerEntry entry = it.next();
            entry.process(packet);
        }
    }

    /**
     * 设置服务名称
     */
    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 通过链接配置参数，与服务器取得链接
     */
    public final void connect() throws ConnectionException {
        if (config == null) {
            throw new ConnectionException("连接参数不能为空");
        }
        ConnectionConfig config = this.config;
        // Each pass decrements first, so the passes run with 2, 1 and 0 left. A failure on the
        // third pass finds 0 and throws; a success on any pass breaks out.
        int retryNum = 3; //重试次数

        String host = config.getHost();
        int port = config.getPort();
        do {
            //关闭链接
            --retryNum;
            try {
                // Clears the previous attempt or connection, including its reader and writer
                // flags, before a new socket is made.
                if (socket != null) {
                    closeStreams();
                }
                // The host name is resolved again on each attempt, and an UnknownHostException
                // uses up one of the three attempts.
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
                Proxy proxy = config.getProxy();
                if (proxy == null) {
                    socket = new Socket();
                } else {
                    socket = new Socket(proxy);
                }
                AppLog.debug("开始创建socket连接...");
//---------------------------------------------
                //socket的配置参数
                socket.setOOBInline(false);
                // Sets the IP traffic-class byte on outgoing packets; the platform or network may
                // ignore it.
                socket.setTrafficClass(0x10);
                // A read that blocks longer than 15 seconds throws SocketTimeoutException instead
                // of waiting forever.
                socket.setSoTimeout(15 * 1000);
//---------------------------------------------
                socket.connect(address, 25 * 1000);
                AppLog.debug("结束创建socket连接...");
                // Must be set before the writer and reader are built or re-initialised below,
                // because their init() wraps these fields.
                output = socket.getOutputStream();
                input = socket.getInputStream();
                break;
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                if (retryNum == 0) {
                    String errorMessage = "Could not connect to " + host + ":" + port + ".";
                    throw new ConnectionException(errorMessage);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (retryNum == 0) {
                    String errorMessage = "Socket connecting to " + host + ":" + port + ".";
                    throw new ConnectionException(errorMessage);
                }
            }
        } while (retryNum != 0);

        //如果writer或者reader有一个为空，都需要进行初始化
        boolean b = (reader == null || writer == null);
        // A started Thread cannot be restarted, so on reuse init() builds fresh threads rather
        // than calling start() again on the old ones.
        if (b) {
            writer = new PacketWriter(this);
            reader = new PacketReader(this);
        } else {
            writer.init();
            reader.init();
        }
        this.writer.start();
        this.reader.start();
        // connected is set only after both threads are running. The heartbeat starts last so that
        // it writes to the stream the new writer wraps.
        this.connected = true;
        //心跳包的发送
        this.writer.startKeepAlive();
    }

    /**
     * 通知链接持有者，某条数据包将要放入发送队列
     *
     * @param packet 包数据
     */
    protected final void notifyHolders(Packet packet) {
        // A null packet is skipped here; sendPacket() has already rejected null before this point.
        if (packet == null) {
            return;
        }

        Collection entryList = this.holders.values();
        for (Iterator<ListenerHolder> it = entryList.iterator(); it.hasNext(); ) {
            ListenerHolder entry = it.next();
            entry.dispatch(packet);
        }
    }

    protected final Collection getListeners() {
        return this.callbacks;
    }

    /**
     * 发送数据包
     */
    public final void sendPacket(Packet packet) {
        // connected is checked before null, so a null packet sent while disconnected raises
        // IllegalStateException.
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }

        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        // May block while 500 packets are already queued. The packet is dropped without error if
        // the writer is already done.
        this.writer.send(packet);
    }

    protected final Collection getQueue() {
        return this.queue;
    }


    /**
     * 重置
     */
    protected final void reset() {
        // The registries are cleared before reader.shutdown(), so its callback loop finds no
        // callbacks to call.
        if (this.callbacks != null) {
            this.callbacks.clear();
        }
        if (this.queue != null) {
            this.queue.clear();
        }
        if (this.packetListeners != null) {
            this.packetListeners.clear();
        }
        if (this.filterListeners != null) {
            this.filterListeners.clear();
        }
        if (this.holders != null) {
            this.holders.clear();
        }
        PacketWriter packetWriter = this.writer;
        this.connected = false;
        if (this.reader != null) {
            this.reader.shutdown();
        }
        // shutdown() also wakes a writer thread waiting in nextPacket so it can drain and exit
        // before closeStreams() closes the socket.
        if (this.writer != null) {
            this.writer.shutdown();
        }
        //分别关闭packetReader和packetWriter
        this.closeStreams();
    }
}
