package com.game.server;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.util.Utils;
import com.game.actor.PlayerUnit;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14's queue: with one place in the world taken and one player queued ahead, entering shows the wait popup; the
 * client polls queueCount and is admitted into the game once the places free.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueJobTest {
	/** Another player's client: logs in (its userId, passport.length(), is the next one), creates a role and asks to enter. */
	static Socket otherPlayer(String passport) throws Exception {
		Socket socket = new Socket("127.0.0.1", server.getPort());
		OutputStream out = socket.getOutputStream();
		out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
		GameServerStub.send(out, Arrays.asList("login", "", 1, "", "", 0,
				"{\"passport\":\"" + passport + "\",\"key\":\"" + Utils.md5("9.qq.com" + passport) + "\"}"));
		GameServerStub.readFrame(new DataInputStream(socket.getInputStream())); // logged in: the next login gets the next userId
		GameServerStub.send(out, Arrays.asList("avAdd", "", "", "", "", 0, "{\"user\":{\"userId\":\"" + passport.length()
				+ "\",\"avList\":[{\"name\":\"" + passport + "\",\"gender\":\"male\",\"class\":\"yaochi\"}]}}"));
		GameServerStub.send(out, Arrays.asList("enterQ", "", "", "", "", 0, "{\"user\":{\"userId\":\"" + passport.length()
				+ "\",\"avatarId\":\"GameAvatar-1-" + passport.length() + "\"},\"gameId\":0}"));
		return socket;
	}

	@Test
	public void waitsInTheQueueUntilAdmitted() throws Exception {
		System.setProperty("game.server.maxOnline", "1");
		returningPlayer("player01", "secret01");
		startStandIns();
		Socket online = otherPlayer("a"); // user 1, GameAvatar-1-1: in the world
		Socket queued = otherPlayer("bb"); // user 2, GameAvatar-1-2: waits
		startGame();
		tap("main", "ykbt");
		tap(await("svch").findByName("svlt").getFirstChild());
		type("ctrl", "nick", "hero14");
		tap("ctrl", "etgame");
		assertEquals(Integer.valueOf(2), await("wait").getListener().getValue("wait")); // one ahead: the second place
		queued.close();
		online.close();
		for (int i = 0; i < 100 && PlayerUnit.mainPlayer == null; i++)
			turn(100);
		assertEquals("hero14", PlayerUnit.mainPlayer.getName());
		await("risk");
	}
}
