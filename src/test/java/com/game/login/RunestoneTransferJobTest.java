package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.game.item.EquipmentItem;
import com.game.shuangxiu.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29, rune stone transfer: a second bronze helmet with rune stones (levels 2, 1, 0, 0) comes into his bag (itemCreated;
 * the stand-in's state: no tap of the client levels rune stones up, see the report); its tooltip opens the forge dzaui, its row
 * of dzlt is chosen, xwzy opens the transfer xwzyi, which lists his other helmet (dstlt); zybt asks first (his kit helmet is
 * not bound: STR_YNBD), its OK sends runestoneTransfer: the kit helmet now has the 3 levels and is bound, the new one none.
 */
@RunWith(RobolectricTestRunner.class)
public class RunestoneTransferJobTest {
	@Test
	public void runeStonesMoveToTheOtherHelmet() throws Exception {
		BagSteps.enterWithItems("rune01");
		EquipmentItem kitHelmet = (EquipmentItem) BagSteps.item("itemTemplate-3");
		String gId = helmetWithRunestones("rune01", 2, 1);
		BagSteps.until(() -> CooldownArc.getInstance().getItems().get(gId) != null);
		EquipmentItem runed = (EquipmentItem) CooldownArc.getInstance().getItems().get(gId);
		assertEquals(3, runed.getRunestoneTotal());

		tap("risk", "bagbt");
		BagSteps.tapCell(runed);
		tap("itmsg", "dzao");
		FlowContainer list = (FlowContainer) await("dzaui").findByName("dzlt");
		BagSteps.until(() -> row(list, gId) != null);
		row(list, gId).isScrollable();
		turn(100);
		tap("dzaui", "xwzy");
		FlowContainer targets = (FlowContainer) await("xwzyi").findByName("dstlt");
		assertSame(kitHelmet, targets.getFirstChild().getListener().getValue("itemGear"));
		((TextItem) targets.getFirstChild()).isScrollable();
		turn(100);
		tap("xwzyi", "zybt");
		assertEquals(com.game.core.Strings.get("STR_YNBD"), LoginSteps.label("alert", "mess"));
		RenameJobTest.confirm();

		BagSteps.until(() -> kitHelmet.getRunestoneTotal() == 3);
		assertEquals(2, kitHelmet.getRunestoneLevel(1));
		assertTrue(kitHelmet.isBound());
		BagSteps.until(() -> runed.getRunestoneTotal() == 0);
	}

	/** The row of the forge's gear list for that gear. */
	static TextItem row(FlowContainer list, String gId) {
		for (Widget w = list.getFirstChild(); w != null; w = w.next)
			if (w.getListener() != null && gId.equals(w.getListener().getString("itemGId")))
				return (TextItem) w;
		return null;
	}

	/** In the stand-in: a bronze helmet with rune stones of those levels (1, 2, ..) into the role's bag, pushed as itemCreated; its gId. */
	@SuppressWarnings("unchecked")
	static String helmetWithRunestones(String role, long... levels) throws Exception {
		Object server = GameLauncher.server;
		synchronized (server) {
			for (Object s : (Iterable<?>) CombatSteps.field(server, "online")) {
				Object p = CombatSteps.field(s, "player");
				if (p == null || !role.equals(CombatSteps.field(p, "name")))
					continue;
				Method add = server.getClass().getDeclaredMethod("addItem", p.getClass(), String.class, long.class);
				add.setAccessible(true);
				Map<String, Object> item = (Map<String, Object>) add.invoke(server, p, "itemTemplate-3", 1L);
				for (int i = 0; i < levels.length; i++)
					item.put("runestoneLevel" + (i + 1), levels[i]);
				Method json = server.getClass().getDeclaredMethod("json", Object.class);
				json.setAccessible(true);
				Method push = server.getClass().getDeclaredMethod("push", OutputStream.class, String.class, String.class, int.class, String.class);
				push.setAccessible(true);
				push.invoke(null, CombatSteps.field(s, "out"), "itemCreated", CombatSteps.field(p, "avatarId"), 0,
						json.invoke(null, java.util.Collections.singletonMap("data", item)));
				return (String) item.get("gId");
			}
		}
		throw new AssertionError("no role " + role + " in the world");
	}
}
