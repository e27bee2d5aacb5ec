package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;

/**
 * A row of the family lists (all families, auto-join families, search results) that the player can apply to.
 */
final class Applicant extends GameEntity {
	final FamilyManager owner;

	Applicant(final FamilyManager manager) {
		super();
		this.owner = manager;
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("level".equals(key)) {
			return String.format(Strings.get("STR_LEVEL"), getInt2("level"));
		}
		return super.resolveValue(key);
	}
}
