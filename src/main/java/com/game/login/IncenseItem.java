package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;

/**
 * One of the three incense buttons of the family temple: "type" 1..3 and the god "currGod" it is offered to.
 */
final class IncenseItem extends GameEntity {
	final FamilyManager owner;

	IncenseItem(final FamilyManager manager) {
		super();
		this.owner = manager;
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("type".equals(key)) {
			final int type = getInt2("type");
			final String[] names = Strings.get("STR_INCENSE_NAME").split("\\|");
			return (type > 0 && type <= names.length) ? names[type - 1] : "";
		}
		return super.resolveValue(key);
	}
}
