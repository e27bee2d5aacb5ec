package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.core.Strings;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41: the HUD's activity button asks the stand-in for today's instance counts (getInstanceCount) and the activity
 * panel hdui lists the instances (guide records) with their progress against the group's maxTimes; an instance above
 * the player's level shows its level in red. A finger on a row shows its description (desc); the second filter tab
 * (hdit(1)) leaves only the timed activities; the Double Exp row's cyhd walks the player to its entry, the elder.
 */
@RunWith(RobolectricTestRunner.class)
public class InstancesJobTest {
	@Test
	public void activityPanelShowsTheInstancesCounts() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("delver01");

		tap("risk", "hdbt");
		LoginSteps.until(() -> LoginSteps.rows("hdui", "guidlt").size() == 5);
		List<Widget> rows = LoginSteps.rows("hdui", "guidlt");
		assertEquals(5, rows.size()); // and the World Boss (BossStatusJobTest), the double-experience instance (TeamInstanceJobTest) twice
		assertEquals("Evil Door", text(rows.get(0), "name"));
		assertEquals(Strings.get("STR_WCD") + "0/3", text(rows.get(0), "process"));
		assertEquals("Ancient Tomb", text(rows.get(1), "name"));
		assertEquals(Strings.get("STR_WCD") + "0/1", text(rows.get(1), "process"));
		assertEquals(Color.WHITE, color(rows.get(0), "level")); // level 1: open
		assertEquals(Color.RED, color(rows.get(1), "level")); // level 20: locked

		tap(rows.get(1));
		LoginSteps.until(() -> WorldSteps.text("hdui", "desc").startsWith("Each floor of the Ancient Tomb"));
		tap(rows.get(4)); // the fifth row, below the end of its pane guidpn: the finger drags the list up to it
		LoginSteps.until(() -> WorldSteps.text("hdui", "desc").startsWith("In the evening"));
		tap("hdui", "hdtime");
		LoginSteps.until(() -> rows.stream().filter(Widget::isVisible).count() == 1);
		assertEquals("Double Exp Evening", text(rows.stream().filter(Widget::isVisible).findFirst().get(), "name"));

		tap("hdui", "hdall"); // the Double Exp row's cyhd: he walks to its entry, the elder (objectPath)
		tap(rows.get(3));
		tap("hdui", "cyhd");
		Npc elder = (Npc) MapScene.instance.npcs.get(0);
		LoginSteps.until(() -> AutoPlayer.getInstance().getMode() == -1 && Math.abs(PlayerUnit.mainPlayer.getNode().tileX - elder.getNode().tileX) <= 1
				&& Math.abs(PlayerUnit.mainPlayer.getNode().tileY - elder.getNode().tileY) <= 1);
	}

	private static String text(Widget row, String name) {
		return ((TextLabel) row.findByName(name)).getText();
	}

	private static Object color(Widget row, String name) throws Exception {
		Field color = TextLabel.class.getDeclaredField("color");
		color.setAccessible(true);
		return color.get(row.findByName(name));
	}
}
