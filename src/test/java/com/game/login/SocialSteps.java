package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.startToServerList;
import static com.game.login.LoginSteps.tapRow;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.server;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.ArrayList;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.ReflowText;
import java.lang.reflect.Field;
import com.cyvetra.util.Utils;

/** The steps of the social jobs (chat, friends, mail): the game's player and a second player known to the stand-in. */
final class SocialSteps {
	private SocialSteps() {
	}

	/** The game started, a guest on the first server with the role named, in the world; the second player is there too. */
	static Peer twoPlayers(String name, String otherName) throws Exception {
		return twoPlayers(name, otherName, "male");
	}

	/** The same, the second player of the gender given. */
	static Peer twoPlayers(String name, String otherName, String otherGender) throws Exception {
		startToServerList();
		Peer other = new Peer(otherName, otherGender);
		tapRow(firstRow("svch", "svlt"));
		LoginSteps.createRole(name);
		return other;
	}

	/** Text typed into a field through the platform's input dialog: the field's enter action runs. */
	static void enter(String screen, String field, String text) throws Exception {
		((EditField) await(screen).findByName(field)).updateText(text);
		turn(100);
	}

	/** Whether the HUD's tip lines show (or are about to show) the text: RiskSceneController.addMessage. */
	static boolean tipShown(String text) throws Exception {
		RiskSceneController hud = RiskSceneController.getInstance();
		for (Object m : hud.pendingMessages.toArray())
			if (((String) m).contains(text))
				return true;
		for (ScrollTextRow row : hud.sideTabs) {
			if (row == null)
				continue;
			Field f = ScrollTextRow.class.getDeclaredField("textPart");
			f.setAccessible(true);
			String shown = ((ReflowText) f.get(row)).getText();
			if (shown != null && shown.contains(text))
				return true;
		}
		return false;
	}

	/** The phone shaken: the accelerometer (Robolectric's sensors) jumps between two readings 60 ms apart. */
	static void shake() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] { 0f, 40f, 0f }) {
			SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0f, 0f }).setTimestamp(System.nanoTime()).build();
			Shadows.shadowOf(sensors).sendSensorEventToListeners(event);
			Thread.sleep(60);
			turn(20);
		}
	}

	/** The phone has an accelerometer (Robolectric's sensor manager lists one). */
	static void accelerometer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** A second player's client on a raw socket: logs in, creates a yaochi role and enters the world; reads what comes. */
	static final class Peer {
		final Socket socket;
		final OutputStream out;
		final LinkedBlockingQueue<List<Object>> received = new LinkedBlockingQueue<>();
		String avatarId;

		Peer(String name, String gender) throws Exception {
			socket = new Socket("127.0.0.1", server.getPort());
			out = socket.getOutputStream();
			out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						byte[] head = new byte[8];
						in.readFully(head);
						byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
						in.readFully(body);
						JSONArray packet = new JSONArray(new String(new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8));
						List<Object> list = new ArrayList<>();
						for (int i = 0; i < packet.length(); i++)
							list.add(packet.get(i));
						received.add(list);
					}
				} catch (Exception e) {
					// closed
				}
			});
			reader.setDaemon(true);
			reader.start();
			String passport = name.toLowerCase();
			send("login", "", "{\"passport\":\"" + passport + "\",\"key\":\"" + Utils.md5("9.qq.com" + passport) + "\"}");
			String userId = String.valueOf(next("login").get(6));
			send("avAdd", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avList\":[{\"name\":\"" + name
					+ "\",\"gender\":\"" + gender + "\",\"class\":\"yaochi\"}]}}");
			String roles = (String) next("avAdd").get(6);
			avatarId = roles.substring(roles.lastIndexOf("GameAvatar-"), roles.indexOf('"', roles.lastIndexOf("GameAvatar-")));
			send("enterQ", "", "{\"user\":{\"userId\":\"" + userId + "\",\"avatarId\":\"" + avatarId + "\"},\"gameId\":1}");
			next("enterScene");
		}

		/** Sends [command, "", "", "", gId, 0, data]. */
		void send(String command, String gId, String data) throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(body)) {
				z.write(new JSONArray(Arrays.asList(command, "", "", "", gId, 0, data)).toString().getBytes(StandardCharsets.UTF_8));
			}
			out.write(String.format("%08d", body.size()).getBytes(StandardCharsets.US_ASCII));
			out.write(body.toByteArray());
			out.flush();
		}

		/** The next packet of the command named (others are skipped), at most 30 s away. */
		List<Object> next(String command) throws Exception {
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
				List<Object> p = received.poll(50, TimeUnit.MILLISECONDS);
				if (p != null && command.equals(p.get(0)))
					return p;
				if (p == null)
					turn(20);
			}
			fail("no " + command + " came to " + avatarId);
			return null;
		}

		/** The data of the next packet of the command named. */
		JSONObject data(String command) throws Exception {
			return new JSONObject((String) next(command).get(6));
		}

		/** Whether a packet of the command named came (those before it are dropped). */
		boolean got(String command) {
			for (List<Object> p; (p = received.poll()) != null;)
				if (command.equals(p.get(0)))
					return true;
			return false;
		}
	}
}
