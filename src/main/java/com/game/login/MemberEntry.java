package com.game.login;

import com.game.base.GameEntity;
import com.game.core.Strings;
import com.game.util.GameUtils;

/**
 * A family member row (family member list, apply list, member menu): shows the family title and the offline mark.
 */
final class MemberEntry extends GameEntity {
	final FamilyManager owner;

	MemberEntry(final FamilyManager manager) {
		super();
		this.owner = manager;
	}

	@Override
	public final Object resolveValue(final String key) {
		if ("roleFamily".equals(key)) {
			return GameUtils.getFamilyTitle(getInt2("roleFamily"));
		}
		if ("isOnline".equals(key)) {
			return getBoolean("isOnline") ? "" : Strings.get("STR_OFFLINE");
		}
		return super.resolveValue(key);
	}
}
