package com.game.login;

import static com.game.login.LoginSteps.until;

import java.lang.reflect.Field;
import java.util.Vector;
import com.game.actor.MapScene;
import com.game.actor.Monster;

/** The steps the combat jobs' tests share: the monsters the stand-in placed. */
final class CombatSteps {
	private CombatSteps() {
	}

	/** In the game as a new role named name (the first server). */
	static void enterAs(String name) throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole(name);
		until(() -> SpellBar.getInstance().getSpellIds() != null); // the spells pushed on entering (SpellInt)
	}

	/** Waits for the monster named on the map. */
	static Monster awaitMonster(String name) throws Exception {
		Monster[] found = new Monster[1];
		until(() -> {
			for (Object o : MapScene.instance.getMonsters())
				if (name.equals(((Monster) o).getName()))
					found[0] = (Monster) o;
			return found[0] != null;
		});
		return found[0];
	}

	/** The index of the spell template in the spell panel's slots (SpellBar.spellSlots, the role class's spells by level). */
	static int spellSlot(String templateId) throws Exception {
		Vector<?> slots = (Vector<?>) field(SpellBar.getInstance(), "spellSlots");
		for (int i = 0; i < slots.size(); i++)
			if (templateId.equals(((String[]) slots.get(i))[0]))
				return i;
		throw new AssertionError("no slot for " + templateId);
	}

	/** A field of an object (declared by its class or a superclass), read by reflection. */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}

	/** An element of an array field's value. */
	static Object field(Object array, int i) {
		return java.lang.reflect.Array.get(array, i);
	}
}
