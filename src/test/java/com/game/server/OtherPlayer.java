package com.game.server;

import static com.game.shuangxiu.GameLauncher.server;

import com.cyvetra.util.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Another player's client of the game server stand-in (raw frames): logs in, creates a role, enters the world. */
public final class OtherPlayer {
	public final String avatarId;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public OtherPlayer(String passport) throws Exception {
		socket = new Socket("127.0.0.1", server.getPort());
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
		out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
		send("login", "", "{\"passport\":\"" + passport + "\",\"key\":\"" + Utils.md5("9.qq.com" + passport) + "\"}");
		String userId = group(await("\"login\""), "\"(\\w+)\"\\]$");
		send("avAdd", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avList\":[{\"name\":\"" + passport
				+ "\",\"gender\":\"male\",\"class\":\"yaochi\"}]}}");
		avatarId = group(await("\"avAdd\""), "\\\\\"avatarId\\\\\":\\\\\"([\\w-]+)\\\\\"");
		send("enterQ", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avatarId\":\"" + avatarId + "\"},\"gameId\":0}");
	}

	/** Sends [command, "", "", "", gId, 0, data]. */
	public void send(String command, String gId, String data) {
		GameServerStub.send(out, Arrays.asList(command, "", "", "", gId, 0, data));
	}

	/** The next frame whose text contains the given text (the frames before it are skipped). */
	public String await(String text) throws Exception {
		for (String frame; (frame = GameServerStub.readFrame(in)) != null;)
			if (frame.contains(text))
				return frame;
		throw new IllegalStateException("closed before " + text);
	}

	/** The first group of the pattern in the text. */
	public static String group(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		if (!m.find())
			throw new IllegalStateException(pattern + " not in " + text);
		return m.group(1);
	}

	public void close() throws Exception {
		socket.close();
	}
}
