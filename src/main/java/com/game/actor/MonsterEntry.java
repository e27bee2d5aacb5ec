/*
 * Holds one monster row with a name and type that never change after construction and a checked
 * flag that setChecked may flip later.
 */
package com.game.actor;

/**
 * 挂机怪物列表的一项：怪物名称、类型和是否勾选
 */
public final class MonsterEntry {
	private boolean checked;
	private String name;
	private String type;

	public MonsterEntry(boolean checked, String name, String type) {
		this.checked = checked;
		this.name = name;
		this.type = type;
	}

	public final String getName() {
		return this.name;
	}

	public final String getType() {
		return this.type;
	}

	public final boolean isChecked() {
		return this.checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
}
