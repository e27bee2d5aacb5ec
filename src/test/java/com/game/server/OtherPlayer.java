package com.game.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Another player's client, a raw socket on the game server stand-in: logs in, creates a role and enters the world;
 * then it keeps what the server sends it (frames), and sends commands in its name.
 */
public class OtherPlayer {
	public final String name;
	public String userId, avatarId;
	private final Socket socket;
	private final OutputStream out;
	private final List<List<Object>> frames = new ArrayList<>();

	/** Enters the world of the stand-in as the role name (its own user, passport = name). */
	public OtherPlayer(GameServerStub server, String name) throws Exception {
		this.name = name;
		socket = new Socket("127.0.0.1", server.getPort());
		out = socket.getOutputStream();
		out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		StringBuilder key = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(("9.qq.com" + name).getBytes("UTF-8")))
			key.append(String.format("%02x", b & 0xff));
		send("login", "", "{\"passport\":\"" + name + "\",\"key\":\"" + key + "\"}");
		userId = GameServerStub.str(read(in).get(6));
		send("avAdd", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avList\":[{\"name\":\"" + name
				+ "\",\"gender\":\"male\",\"class\":\"yaochi\"}]}}");
		List<?> roles = (List<?>) user(read(in)).get("avList");
		avatarId = GameServerStub.str(GameServerStub.obj(roles.get(roles.size() - 1)).get("avatarId"));
		send("enterQ", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avatarId\":\"" + avatarId + "\"},\"gameId\":0}");
		Thread reader = new Thread(() -> {
			try {
				for (List<Object> frame; (frame = read(in)) != null;)
					synchronized (frames) {
						frames.add(frame);
					}
			} catch (Exception e) {
				// closed
			}
		}, "other player " + name);
		reader.setDaemon(true);
		reader.start();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> read(DataInputStream in) throws Exception {
		String body = GameServerStub.readFrame(in);
		return body == null ? null : (List<Object>) new GameServerStub.Json(body).value();
	}

	private static Map<String, Object> user(List<Object> frame) {
		return GameServerStub.obj(data(frame).get("user"));
	}

	/** A frame's data [6] as an object. */
	public static Map<String, Object> data(List<Object> frame) {
		return GameServerStub.obj(new GameServerStub.Json((String) frame.get(6)).value());
	}

	/** Sends [command, "", "", "", gId, 0, data]. */
	public void send(String command, String gId, String data) {
		GameServerStub.send(out, Arrays.asList(command, "", "", "", gId, 0, data));
	}

	/** The next frame of command from gId (null: any) received since the last one taken, waiting up to 10 s; else null. */
	public List<Object> await(String command, String gId) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			synchronized (frames) {
				for (int i = 0; i < frames.size(); i++) {
					List<Object> f = frames.get(i);
					if (command.equals(f.get(0)) && (gId == null || gId.equals(f.get(4)))) {
						frames.subList(0, i + 1).clear();
						return f;
					}
				}
			}
		}
		return null;
	}

	/** Whether a frame of command came (and is not yet taken). */
	public boolean received(String command) {
		synchronized (frames) {
			return frames.stream().anyMatch(f -> command.equals(f.get(0)));
		}
	}

	public void close() throws Exception {
		socket.close();
	}
}
