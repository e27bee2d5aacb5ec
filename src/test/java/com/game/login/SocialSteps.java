package com.game.login;

import static com.game.login.LoginSteps.firstRow;
import static com.game.login.LoginSteps.startToServerList;
import static com.game.login.LoginSteps.tapRow;
import static com.game.shuangxiu.GameLauncher.await;
import static com.game.shuangxiu.GameLauncher.turn;



import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import com.cyvetra.engine.widget.EditField;
import com.game.server.OtherPlayer;
import com.game.shuangxiu.GameLauncher;
import com.cyvetra.engine.widget.ReflowText;
import java.lang.reflect.Field;

/** The steps of the social jobs (chat, friends, mail, family): the game's player and a second player known to the stand-in. */
final class SocialSteps {
	private SocialSteps() {
	}

	/** The game started with the role named, in the world, who founds the family named (HUD fmlybt, allfamily crtbt,
	 *  createfmly with an announcement); its panel opens. */
	static void foundFamily(String role, String family) throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		LoginSteps.createRole(role);
		GameLauncher.tap("risk", "fmlybt");
		GameLauncher.tap("allfamily", "crtbt");
		GameLauncher.type("createfmly", "fmname", family);
		GameLauncher.type("createfmly", "fmann", "Welcome");
		GameLauncher.tap("createfmly", "btncreate");
	}

	/** The game started, a guest on the first server with the role named, in the world; the second player is there too. */
	static OtherPlayer twoPlayers(String name, String otherName) throws Exception {
		return twoPlayers(name, otherName, "male");
	}

	/** The same, the second player of the gender given. */
	static OtherPlayer twoPlayers(String name, String otherName, String otherGender) throws Exception {
		startToServerList();
		OtherPlayer other = new OtherPlayer(otherName, otherGender);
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
		return tipRow(text);
	}

	/** Whether a row of the HUD's tip lines over infoPanel (ScrollTextRow) holds the text. */
	static boolean tipRow(String text) throws Exception {
		for (ScrollTextRow row : RiskSceneController.getInstance().sideTabs) {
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
}
