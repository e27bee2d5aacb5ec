/*
 * Pairs an item id with a selection flag; both are fixed in the constructor and never change.
 */
package com.game.core;

/**
 * 容器内的一条物品记录：物品ID及是否被选中（collectItems 只收集选中的物品）
 */
public final class ItemEntry {
	public final String id;
	private final boolean selected;

	public ItemEntry(String id, boolean selected) {
		this.id = id;
		this.selected = selected;
	}

	public final boolean isSelected() {
		return selected;
	}
}
