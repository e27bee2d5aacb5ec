package com.game.server;

import static com.game.shuangxiu.GameLauncher.server;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.*;

import com.cyvetra.util.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Another player's client, a raw socket on the game server stand-in: logs in, creates a role and enters the world;
 * then it keeps what the server sends it, and sends commands in its name.
 */
@SuppressWarnings("unchecked")
public final class OtherPlayer implements AutoCloseable {
	public final String name, userId, avatarId;
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<List<Object>> frames = new LinkedBlockingQueue<>();

	/** Logs in with the passport, creates a male role of that name and enters the world. */
	public OtherPlayer(String passport) throws Exception {
		this(server, passport, "male");
	}

	/** Logs in with the passport, creates a role of that name and gender and enters the world. */
	public OtherPlayer(String passport, String gender) throws Exception {
		this(server, passport, gender);
	}

	private OtherPlayer(GameServerStub server, String passport, String gender) throws Exception {
		name = passport;
		socket = new Socket("127.0.0.1", server.getPort());
		out = socket.getOutputStream();
		out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
		Thread reader = new Thread(this::read, "other player " + passport);
		reader.setDaemon(true);
		reader.start();
		GameServerStub.send(out, Arrays.asList("login", "", 1, "", "", 0,
				"{\"passport\":\"" + passport + "\",\"key\":\"" + Utils.md5("9.qq.com" + passport) + "\"}"));
		userId = GameServerStub.str(reply("login").get(6));
		send("avAdd", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avList\":[{\"name\":\"" + passport
				+ "\",\"gender\":\"" + gender + "\",\"class\":\"yaochi\"}]}}");
		List<Object> roles = (List<Object>) GameServerStub.obj(data("avAdd").get("user")).get("avList");
		avatarId = GameServerStub.str(GameServerStub.obj(roles.get(roles.size() - 1)).get("avatarId"));
		send("enterQ", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avatarId\":\"" + avatarId + "\"},\"gameId\":0}");
		reply("enterScene");
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			for (String body; (body = GameServerStub.readFrame(in)) != null;)
				frames.add((List<Object>) new GameServerStub.Json(body).value());
		} catch (Exception e) {
			// closed
		}
	}

	/** A frame's data [6] as an object. */
	public static Map<String, Object> data(List<Object> frame) {
		return GameServerStub.obj(new GameServerStub.Json((String) frame.get(6)).value());
	}

	/** Sends [command, "", "", "", gId, 0, data]. */
	public void send(String command, String gId, String data) {
		GameServerStub.send(out, Arrays.asList(command, "", "", "", gId, 0, data));
	}

	/** The next frame of command from gId (null: any), the others before it skipped, waiting up to 30 s while the game
	 *  goes on; else null. */
	public List<Object> await(String command, String gId) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			List<Object> f = frames.poll();
			if (f == null)
				turn(20);
			else if (command.equals(f.get(0)) && (gId == null || gId.equals(f.get(4))))
				return f;
		}
		return null;
	}

	/** Whether a frame of command came (and is not yet taken). */
	public boolean received(String command) {
		return frames.stream().anyMatch(f -> command.equals(f.get(0)));
	}

	/** The next packet of that command (the others before it are skipped), at most 30 s away. */
	public List<Object> reply(String command) throws Exception {
		List<Object> packet = await(command, null);
		assertNotNull("no " + command + " for the other player", packet);
		return packet;
	}

	/** The data of the next packet of that command, which must be ok (code 0). */
	public Map<String, Object> data(String command) throws Exception {
		List<Object> packet = reply(command);
		assertEquals(command + " " + packet, 0L, GameServerStub.num(packet.get(5)));
		return data(packet);
	}

	/** The gId of the first item of that template in his bag, as the stand-in keeps it. */
	public String bagItem(String template) throws Exception {
		synchronized (server) {
			Field roles = GameServerStub.class.getDeclaredField("rolesByUser");
			roles.setAccessible(true);
			for (GameServerStub.Player p : ((Map<String, List<GameServerStub.Player>>) roles.get(server)).get(userId))
				for (Map<String, Object> item : p.items)
					if (template.equals(item.get("itemId")) && "bag".equals(item.get("positionType")))
						return (String) item.get("gId");
		}
		return null;
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
