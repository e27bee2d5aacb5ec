package com.game.login;

import com.game.base.GameEntity;

/**
 * A blessing of the temple template (skyBless / terraBless) in the pray panel; "level" is the player's level of it.
 */
final class BlessItem extends GameEntity {
	final FamilyManager owner;

	BlessItem(final FamilyManager manager) {
		super();
		this.owner = manager;
	}

	/** The template id of this blessing, the key of the player's "blesses" list. */
	final String getBlessId() {
		return getText("id");
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("level".equals(key)) {
			return "LV" + FamilyManager.getBlessLevel(getBlessId());
		}
		return super.resolveValue(key);
	}
}
