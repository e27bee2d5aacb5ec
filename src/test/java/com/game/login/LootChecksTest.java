package com.game.login;

import static com.game.login.LoginSteps.until;
import static com.game.shuangxiu.GameLauncher.turn;
import static org.junit.Assert.*;

import com.game.actor.MapScene;
import com.game.actor.Monster;
import com.game.server.OtherPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25 check: a bag that is not his to loot. Another player kills the Wild Boar; its bag lies next to the player too
 * (posAppear, an ItemRollTask), whose auto-loot asks for it (getAll) and is refused, again and again: the hide is not
 * his, the bag stays until its owner takes it, then it is gone for him as well.
 */
@RunWith(RobolectricTestRunner.class)
public class LootChecksTest {
	@Test
	public void anothersBagIsNotHis() throws Exception {
		CombatSteps.enterAs("hero25b");
		Monster boar = CombatSteps.awaitMonster("Wild Boar");
		try (OtherPlayer bob = new OtherPlayer("Bob25b")) {
			String spell = (String) ((Map<?, ?>) ((List<?>) bob.data("SpellInt").get("spells")).get(0)).get("gId");
			for (int i = 0; i < 20 && boar.isActive(); i++) {
				bob.send("castSpell", bob.avatarId, "{\"spellId\":\"" + spell + "\",\"target\":\"" + boar.getGId() + "\"}");
				turn(2100); // the plain attack cools down
			}
			String bag = "";
			while (!bag.startsWith("GameBag"))
				bag = (String) bob.reply("posAppear").get(4);
			until(() -> MapScene.instance.boardTriggers.size() == 1);
			Object task = MapScene.instance.boardTriggers.get(0);
			until(() -> (Integer) CombatSteps.field(task, "rollCount") >= 2); // asked (getAll) and, refused, asks again
			assertEquals(0, CooldownArc.getInstance().countItem("itemTemplate-201"));
			assertEquals(1, MapScene.instance.boardTriggers.size());

			bob.send("getAll", bag, "{\"quality\":2}");
			until(() -> MapScene.instance.boardTriggers.isEmpty());
			assertNotNull(bob.bagItem("itemTemplate-201"));
			assertEquals(0, CooldownArc.getInstance().countItem("itemTemplate-201"));
		}
	}
}
