package com.game.login;

import static com.game.login.LoginSteps.*;
import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.shuangxiu.GameLauncher;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: leaving the game. The system menu's qhzh logs the role out (the server has him offline) and returns to the
 * main screen; tcyx asks whether to quit (rkexit); the server closing the connection (NetCloseListener) returns to
 * the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
	@Test
	public void switchAccountExitAndServerClose() throws Exception {
		startToServerList();
		tapRow(firstRow("svch", "svlt"));
		createRole("hero15");
		until(() -> standInOnline().equals(Arrays.asList("hero15")));
		SceneMap board = MapScene.instance.getBoard();
		switchAccount();
		until(() -> standInOnline().isEmpty());
		assertNull(PlayerUnit.mainPlayer);
		turn(200);
		assertFalse(TaskWorker.instance.hasTask(board)); // the map left runs no more

		guestLogin();
		tapRow(firstRow("svch", "svlt"));
		tap("slrl", "login");
		awaitInGame("hero15");
		tap("risk", "sysmenu");
		tap("syszm", "tcyx");
		await("rkexit");

		GameLauncher.server.stop();
		until(() -> "main".equals(UiLoader.getCurrentScreen().name) && PlayerUnit.mainPlayer == null);
	}
}
