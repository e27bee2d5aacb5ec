/*
 * Stationary NPC actor with type id 5. It does nothing on update and draws nothing through
 * canEnter; its only behavior is the proximity test in isNear.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;

/**
 * 客服NPC类
 * 类型ID为5
 */
public final class ServiceNpc extends Actor {
	/**
	 * 默认构造函数
	 * 加载客服模型，设置类型ID为5
	 */
	public ServiceNpc() {
		super("other/cs.anmt");
		setTypeId((byte)5);
	}
	
	public ServiceNpc(String filename) {
		super(filename);
		setTypeId((byte)5);
	}

	/**
	 * 更新方法
	 * 客服NPC特殊：不执行任何更新逻辑
	 */
	@Override
	public final void update() {
	}
	
	/**
	 * 释放动画资源
	 * 委托给父类的释放方法
	 */
	@Override
	public final void releaseAnims() {
		super.releaseAnims();
	}
	
	/**
	 * 判断是否靠近指定坐标
	 * 距离阈值：两轴均小于20
	 */
	public final boolean isNear(int x, int y) {
		// Both axes must be strictly within 20 units, which is a square rather than a circle: an
		// offset of 19, 19 is near, while an offset of 20 on either axis is not.
		return Math.abs((float)x - super.getPosX()) < 20F
				&& Math.abs((float)y - super.getPosY()) < 20F;
	}

	/**
	 * 客服NPC特殊：不做处理，始终返回false
	 */
	@Override
	public final boolean canEnter(ClippedBatch batch) {
		return false;
	}
	
}
