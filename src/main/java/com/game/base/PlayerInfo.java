/*
 * Adds display refreshes to a player's property setters. After a numeric write to hp or hpMax, it
 * writes empty strings under "cbhp" and "cbhpt", and int or long writes to exp or levelExp also
 * touch "cmbexp". These writes go through GameEntity's String overload, so their effect is a
 * change notification that makes bound views resolve the derived value again. String writes are
 * forwarded without any refresh. The name is cached in a field on first read, and setName can
 * replace it without touching the bag.
 */
package com.game.base;

import com.cyvetra.util.Utils;

public class PlayerInfo extends GameEntity {
	private String cachedName;
	/**
	 * The stored empty strings act only as triggers; resolveValue computes "cbhp" from hp and
	 * hpMax rather than reading the stored value.
	 */
	private void refreshHpDisplay(String key) {
		if ("hp".equals(key) || "hpMax".equals(key)) {
			super.setProperty("cbhp", "");
			super.setProperty("cbhpt", "");
		}
	}
	private void refreshExpDisplay(String key) {
		if ("exp".equals(key) || "levelExp".equals(key)) {
			super.setProperty("cmbexp", "");
		}
	}
	@Override
	public Object resolveValue(String key) {
		Object result = null;
		result = super.resolveValue(key);
		return result;
	}
	@Override
	public final void setProperty(String key, double value) {
		super.setProperty(key, value);
		refreshHpDisplay(key);
		
	}
	@Override
	public final void setProperty(String key, float value) {
		super.setProperty(key, value);
		refreshHpDisplay(key);
		
	}
	@Override
	public void setProperty(String key, int value) {
		super.setProperty(key, value);
		refreshHpDisplay(key);
		refreshExpDisplay(key);
	}
	@Override
	public final void setProperty(String key, long value) {
		super.setProperty(key, value);
		refreshHpDisplay(key);
		refreshExpDisplay(key);
	}
	@Override
	public final void setProperty(String key, String value) {
		super.setProperty(key, value);
		
	}
	@Override
	public final void setProperty(String key, short value) {
		super.setProperty(key, value);
		refreshHpDisplay(key);
		
	}
	@Override
	public final String getName() {
		if (Utils.isNullOrEmpty(cachedName)) {
			cachedName = super.getName();
		}
		return cachedName;
	}
	public final void setName(String name) {
		cachedName = name;
	}
	public final int getHp() {
		return getIntOrDefault("hp");
	}
	public final int getHpMax() {
		return getIntOrDefault("hpMax");
	}
	public final long getExp() {
		return getLong("exp");
	}
	public final int getLevel2() {
		return getInt2("level");
	}
	public final int getToken() {
		return getInt2("token");
	}
	public final int getSuperMoney() {
		return getInt2("superMoney");
	}
	public final int getStatus() {
		return getInt2("status");
	}
	public final int getBoundMoney() {
		return getInt2("boundMoney");
	}
	public final int getMoney() {
		return getInt2("money");
	}
}
