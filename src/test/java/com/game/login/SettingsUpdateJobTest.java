package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system menu's download and update button (go(dldgx)): with nothing to download and no newer version, the alert says so. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateJobTest {
	@Test
	public void newestVersionSaidSo() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("setter32");
		tap("risk", "sysmenu");
		tap("syszm", "dldgxbt");
		assertEquals("This is the newest version.", LoginSteps.label("alert", "mess"));
		assertNull(ParkerGame.findScene("dldgx"));
		LoginSteps.tapRow(await("alert").findByName("meli").getFirstChild()); // OK
		LoginSteps.until(() -> ParkerGame.findScene("alert") == null);
	}
}
