/*
 * Keeps one process-wide connection to the server. connect() resets any previous Connection and
 * builds a new one from host and port. It registers itself as both filter and listener for the
 * control commands ping, connect, reconnect and heartBeat, adds a send logger, then opens the
 * socket and sends the handshake. Until the server's connect reply arrives, sendPacket queues
 * outgoing packets in pendingPackets, and onPacket flushes them in order. The ready, connecting
 * and connected flags carry this state between calls, so connect() must run before sendPacket, and
 * disconnect() clears them and drops the singleton.
 */
package com.cyvetra.connection;

import com.cyvetra.json.DataException;
import com.cyvetra.json.JsonArray;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.ConnectionCallback;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.ConnectPacket;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 连接服务器的socket
 * 
 * 单例模式,全局唯一的连接管理类.
 * 方便管理接收服务端的数据包和发送数据包给服务端
 * 
 */
public final class ConnectionManager implements PacketFilter, PacketListener {

	/** 与服务器连接的连接数据包,有版本号和连接标识 */
	private ConnectPacket connectPacket;
	/** 指向唯一的连接管理实例的引用 */
	private static ConnectionManager instance = null;
	/** 连接是否已经建立 */
	private boolean connected = false;
	/** 连接是否正在进行 */
	private boolean connecting = false;
	/** 是否已经成功发起连接 */
	private boolean ready = false;
	/** 当前服务器连接 */
	private Connection connection;
	/** 当前网络连接句柄ID */
	private String sessionId;
	/** 连接前未发出的数据包 */
	private List pendingPackets;

	/**
	 * 建立到服务器的连接,并发送连接数据包
	 */
	private boolean openConnection() {
		// Only a thrown connect failure returns false; a call made while an attempt is already in
		// progress skips the work and still returns true.
		boolean isConnected = true;
		// Locking on the Connection makes checking and setting connecting one step for callers
		// sharing it; connect() must have created the connection first, since it is dereferenced
		// here.
		synchronized (connection) {
			// 防止数据包还没有发送出去后就多次重复建立连接
			if (!connecting) {
				connecting = true;
				AppLog.debug(this, "开始建立连接......");

				long startTime = System.currentTimeMillis();
				try {
					// On failure every object from getListeners is cast to ConnectionCallback and
					// sent onError, and connecting stays true until connect() clears it again
					// through reset().
					connection.connect();
				} catch (ConnectionException e) {
					e.printStackTrace();
					for (ConnectionCallback cc : (Collection<ConnectionCallback>) connection.getListeners()) {
						cc.onError("网络连接失败,请重新连接!");
					}
					return false;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					for (ConnectionCallback cc : (Collection<ConnectionCallback>) connection.getListeners()) {
						cc.onError("网络连接失败,请重新连接!");
					}
					return false;
				}

				// The handshake goes out as soon as the socket opens; the server's reply with
				// command connect is what later sets connected in onPacket.
				connection.sendPacket(connectPacket);

				long stopTime = System.currentTimeMillis();
				AppLog.debug(this, String.format("初始建立连接的总时间:%s 开始时间:%s 结束时间:%s",
						Long.toString(stopTime - startTime),
						Long.toString(startTime), Long.toString(stopTime)));
			}
		}

		return isConnected;
	}

	/**
	 * 初始化相关属性
	 */
	private void reset() {
		// Only drops the reference; callers call connection.reset() first wherever a connection
		// exists.
		connection = null;
		connected = false;
		connecting = false;
		ready = false;
	}

	/**
	 * 注册指定的 包监听器 到指定的过滤器
	 * 
	 * @param packetListener
	 *            监听服务器的返回包事件
	 * @param packetFilter
	 *            过滤掉不能处理的返回包
	 */
	public final void registerListener(PacketListener packetListener,
			PacketFilter packetFilter) {
		// A listener registered before connect() has created a connection is ignored.
		if (connection != null) {
			connection.addPacketListener(packetListener, packetFilter);
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			// A ping is echoed back through sendPacket, so it is dropped while ready is false and
			// queued while the handshake is unfinished.
			if (packet.getCommand().equals("ping")) {
				AppLog.debug(this, "自动回应ping...");
				sendPacket(packet);
			} else if (packet.getCommand().equals("connect")) {
				// connected is set before the flush below so that sendPacket sends the queued
				// packets directly instead of queuing them again.
				connected = true;
				JsonArray jsonArray = packet.getJsonArray();
				// The session id is element index 3, read only when the reply has more than four
				// elements: for example a five-element ["connect",a,b,"s1",c] gives "s1".
				int labelLength = 4;
				if (jsonArray.size() > labelLength) {
					sessionId = jsonArray.getString(labelLength - 1);
					connection.setServiceName(sessionId);
				}

				AppLog.debug(this, "与服务器握手成功，可以发送第一数据包了...");
				if (pendingPackets != null) {
					for (Iterator _i = pendingPackets.iterator(); _i.hasNext();) {
						Packet _p = (Packet) _i.next();
						sendPacket(_p);
					}

					AppLog.debug(this, "发送等待完成连接的数据包...");
					// 清空等待发送的数据包
					pendingPackets.clear();
					// Nulling the list lets sendPacket create a fresh one if queuing is ever
					// needed again.
					pendingPackets = null;
				}
			} else if (packet.getCommand().equals("reconnect")) {
				// getCode reads element 5; only code 0 is logged, and other codes are ignored.
				if (packet.getCode() == 0) {
					AppLog.debug(this, "重新连接网络成功");
				}
			} else if (packet.getCommand().equals("heartBeat")) {
			}
		} catch (DataException _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * 与指定的服务器地址和端口创建连接
	 * 
	 * @param host
	 *            主机地址
	 * @param port
	 *            端口号
	 * @param connectPacket
	 *            使用版本号和标记
	 * @param cc
	 *            当前程序的连接监听接口
	 */
	public final boolean connect(String host, int port,
			final ConnectPacket connectPacket, ConnectionCallback cc) {
		// Any earlier connection is reset before its reference is replaced, so one manager never
		// drives two sockets.
		if (connection != null) {
			connection.reset();
		}
		reset();

		ConnectionConfig connectionConfig = new ConnectionConfig(host, port);
		connectionConfig.enable();

		connection = new Connection(connectionConfig);
		if (connection != null) {
			connection.addCallback(cc);
		}
		// Registering itself as its own filter means only the four control commands from accepts
		// reach onPacket.
		registerListener(this, this);
		connection.addPacketListener(new PacketSendLogger(this));
		this.connectPacket = connectPacket;
		boolean isConnected = openConnection();
		// ready becomes true only here, so sendPacket drops anything sent before connect() returns
		// true.
		if (isConnected) {
			ready = true;
		}

		return isConnected;
	}

	public final void disconnect() {
		if (connection != null) {
			connection.reset();
		}

		// The next getInstance builds a fresh manager; references already held still point at this
		// one.
		instance = null;
		reset();
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			// A body that cannot be parsed throws DataException, and the packet is rejected.
			return packet.getCommand().equals("ping")
					|| packet.getCommand().equals("connect")
					|| packet.getCommand().equals("reconnect")
					|| packet.getCommand().equals("heartBeat");
		} catch (DataException _e) {
			_e.printStackTrace();
			return false;
		}
	}

	/**
	 * 发送数据包给服务器的
	 * 
	 * 如果这时候连接还没有建立,则把数据包存起来等连接建立后发送出去
	 */
	public final void sendPacket(Packet packet) {
		// A packet is dropped with a warning if connect() has not succeeded, sent if the handshake
		// is done, and otherwise queued for onPacket to flush.
		if (!ready) {
			AppLog.warn(this, "没有正常连接到服务器，该包发送失败，请重新发送");
		} else {
			if (connection != null && connected) {
				connection.sendPacket(packet);
			} else {
				if (pendingPackets == null) {
					pendingPackets = new ArrayList();
				}
				pendingPackets.add(packet);
			}
		}
	}

	/**
	 * 获取默认的连接管理类的单例
	 */
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		
		return instance;
	}

	private ConnectionManager() {

	}
}
