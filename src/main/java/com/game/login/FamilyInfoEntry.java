/*
 * Turns family data into display text: "members" is the size of the members list ("0" when there
 * is none), "fmlevel" is "LV" plus the level, and any other key goes to GameEntity.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;

import java.util.ArrayList;

/**
 * The family's own data (family info page, another family's info panel): member count and join rule.
 */
final class FamilyInfoEntry extends GameEntity {
	final FamilyManager owner;

	FamilyInfoEntry(final FamilyManager manager) {
		super();
		this.owner = manager;
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("members".equals(key)) {
			final ArrayList members = getList("members");
			return String.valueOf(members == null ? 0 : members.size());
		}
		if ("fmlevel".equals(key)) {
			return "LV" + getInt2("level");
		}
		if ("memberLevelCond".equals(key)) {
			if (!getBoolean("autoRecruit")) {
				return Strings.get("STR_AUTO_JOIN_PROHIBIT");
			}
			// A level of zero or less is shown as 1, so memberLevelCond 0 formats the intro text
			// with 1.
			final int level = getInt2("memberLevelCond");
			return String.format(Strings.get("STR_FAMILY_AUTO_JOIN_INTRO"), level > 0 ? level : 1);
		}
		return super.resolveValue(key);
	}
}
