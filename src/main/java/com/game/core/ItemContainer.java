/*
 * Holds items and nested child containers as a tree, and searches or gathers items across that
 * tree. findItem checks this container's own list first and, when recursive is true, descends into
 * the children depth-first. collectItems walks the same order: it adds selected entries to the
 * caller's list and reports progress through the given task.
 */
package com.game.core;

import com.game.base.TaskInfo;
import com.cyvetra.util.Utils;

import java.util.LinkedList;

/**
 * 物品分类容器，类似文件夹或分类目录的结构，将物品进行分类容纳
 */
public final class ItemContainer {
	
	private String title;	// 容器标题
	private String id;		// 容器ID

	/**
	 * These are untyped lists: items holds ItemEntry objects and children holds ItemContainer
	 * objects, and each read casts them.
	 */
	private LinkedList items = new LinkedList();	// 容器内物品
	private LinkedList children = new LinkedList();		// 子容器
	
	// 查找容器内物品，recursive 为 true 时继续在子容器中查找
	public final ItemEntry findItem(String itemId, boolean recursive) {
		ItemEntry item = null;

		// A null or empty id skips the search and returns null.
		if (!Utils.isNullOrEmpty(itemId)) {
			for (int i = 0; i < items.size(); i++) {
				item = (ItemEntry) items.get(i);
				if (item.id.equals(itemId)) {
					break;
				}
				// Resetting item here means a loop that ends without a match leaves item null
				// rather than holding the last entry.
				item = null;
			}
			if (item == null && recursive == true) {
				for (int j = 0; j < children.size(); j++) {
					ItemContainer dtf = (ItemContainer) children.get(j);
					item = dtf.findItem(itemId, recursive);
					if (item != null) {
						break;
					}
				}
			}
		}
		return item;
	}

	public final String getTitle() {
		return title;
	}

	// 添加或更新物品记录
	public final void addItem(ItemEntry item) {
		int i_item_idx = items.indexOf(item);
		if (i_item_idx != -1) {
			items.set(i_item_idx, item);
		} else {
			items.add(item);
		}
		return;
	}

	// 添加子容器
	public final void addChild(ItemContainer dtf) {
		children.add(dtf);
		return;
	}

	public final void setId(String id) {
		this.id = id;
		return;
	}

	// 将容器及子容器内符合条件的物品收集到给定列表，并上报进度
	public final void collectItems(LinkedList list, TaskInfo didi) {
		if (didi != null) {
			didi.setProperty("dtftprocess", items.size());
		}
		for (int i = 0; i < items.size(); i++) {
			ItemEntry item = (ItemEntry) items.get(i);
			if (item.isSelected()) {
				list.add(item);
			}
			if (didi != null) {
				didi.setProperty("dtfcprocess", i);
			}
		}
		for (int j = 0; j < children.size(); j++) {
			((ItemContainer) children.get(j)).collectItems(list, didi);
		}

		return;
	}

	public final void setTitle(String title) {
		this.title = title;
		return;
	}
}
