/*
 * Tracks the roll for a loot bag. copyInto caches items, reset sends the roll requests and marks
 * one as pending, isRoot reports whether that request is still inside its wait window, and reset2
 * clears all state. In a team of more than one member, each cached item that has a gId gets its
 * own rollItem request; otherwise a single request is sent, filtered by the loot quality from
 * AutoHuntSettings. The wait window lengthens with each roll.
 */
package com.game.actor;

import com.game.base.TeamEntity;
import com.game.core.PacketHandler;
import com.game.login.TaskManager;
import com.game.message.BaseRequest;
import com.game.message.ItemRequest;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.Vector;

public final class ItemRollTask extends PathNode implements PacketHandler {
	private final int[] intervals = new int[] { 1, 2, 5, 10, 15, 20 };
	private final String packagePath = "other/package.anmt";
	private String endpoint;
	// 是否已发出翻卡请求
	private boolean ready;
	// 待翻卡物品列表
	private Vector pendingItems;
	// 已处理物品ID列表
	private Vector trackedIds = new Vector();
	// 上次翻卡时间戳
	private long lastRollTime = 0;
	// 翻卡轮次计数
	private int rollCount = 0;
	// 翻卡结果配置
	private DataObject rollConfig;
	
	public ItemRollTask() {
		this.pendingItems = new Vector();
		this.setAnimation(new AnimationModel("other/package.anmt"));
	}
	
	/**
	 * 缓存拾取的物品
	 *
	 * @param item 物品数据
	 */
	public final void copyInto(DataObject item) {
		// Duplicates are detected with DataObject equality.
		if (!this.pendingItems.contains(item))
			this.pendingItems.add(item);
	}
	
	public final void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
		setName(endpoint); // the bag's gId: its posFin removes the trigger by name (MapScene.removeTriggerByName)
	}
	
	/**
	 * 判断翻卡请求是否仍在等待中
	 *
	 * @return true表示仍在等待
	 */
	public final boolean isRoot() {
		// 超过等待时间后清除等待状态
		if (System.currentTimeMillis() - this.lastRollTime > (this.rollCount < this.intervals.length ? (long) this.intervals[this.rollCount] * 1000L : 20000L) && this.ready)
			this.ready = false;
		// The wait window is intervals[rollCount] seconds, or 20 seconds once rollCount reaches 6.
		// reset increments rollCount after sending, so the first request waits intervals[1] = 2 s
		// and the second waits 5 s. After the window passes, ready stays false until the next
		// reset.
		return this.ready;
	}
	
	/**
	 * 返回请求端点
	 *
	 * @return 端点
	 */
	public final String clearPendingSteps() {
		return this.endpoint;
	}
	
	/**
	 * 缓存翻卡结果配置
	 *
	 * @param config 翻卡配置数据
	 */
	public final void setRollConfig(DataObject config) {
		this.rollConfig = config;
	}
	
	/**
	 * 登记已处理的物品ID
	 *
	 * @param id 物品ID
	 */
	public final void addTrackedId(String id) {
		if (!this.trackedIds.contains(id))
			this.trackedIds.add(id);
	}
	
	/**
	 * 执行翻卡动作
	 */
	public final void reset() {
		try {
			TeamEntity team = TaskManager.getInstance().getTeam();
			boolean teamMode;
			int count;
			if (team != null) {
				count = team.getMemberCount();
				teamMode = true;
			} else {
				count = 0;
				teamMode = false;
			}
			// A team with a single member takes the solo path.
			if (teamMode && count > 1) {
				try {
					for (int i = 0; i < this.pendingItems.size(); ++i) {
						DataObject item = (DataObject) this.pendingItems.get(i);
						if (item != null) {
							String itemId = item.getString("gId");
							if (!Utils.isNullOrEmpty(itemId)) {
								ConnectionManager connection = ConnectionManager.getInstance();
								DataObject request = new DataObject();
								request.put("type", 3);
								request.put("gId", itemId);
								connection.sendPacket(BaseRequest.buildRequest(this.endpoint, "rollItem", request.toString()));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException(this, e);
				}
			} else {
				int quality = AutoHuntSettings.getInstance().configLootGearQuality();
				ConnectionManager.getInstance().sendPacket(ItemRequest.requestItemsByQuality(this.endpoint, quality));
			}
			// Still runs when the team loop caught an exception, but not when the outer try fails
			// before this line.
			this.ready = true;
			this.lastRollTime = System.currentTimeMillis();
			++this.rollCount;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this, e);
		}
		return;
	}
	public final void reset2() {
		this.ready = false;
		// Zeroing rollCount restarts the wait schedule from its first interval.
		this.lastRollTime = 0;
		this.rollCount = 0;
		if (this.pendingItems != null) {
			this.pendingItems.removeAllElements();
		}
		if (this.trackedIds != null) {
			this.trackedIds.removeAllElements();
		}
		this.rollConfig = null;
	}
}
