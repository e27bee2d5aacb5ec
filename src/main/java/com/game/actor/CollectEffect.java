/*
 * Actor for a collect point that hides and reappears on a timer. Hiding it with setPaused(false)
 * records the time, and update shows it again once durationMs (3 seconds by default) has passed.
 * canEnter draws the name centered above the node before the base drawing, and canLeave draws the
 * effect animation while collecting is set.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.util.Utils;

/**
 * 采集点类
 * 隐藏后经过设定时间重新显示，并可绘制采集特效
 */
public final class CollectEffect extends Actor {
	private final String animPath = "other/collecteffect4.anmt";
	private AnimationModel effectAnim;
	// 是否绘制采集特效
	private boolean collecting;
	// 上次隐藏的时间戳
	private long lastTick;
	// 重新显示前的等待时间（毫秒）
	private int durationMs;
	
	/**
	 * 默认构造函数
	 */
	public CollectEffect() {
		lastTick = System.currentTimeMillis();
		collecting = false;
		durationMs = 3000;
		this.setTypeId((byte)4);
	}

	/**
     * 构造函数
     */
	public CollectEffect(String filename) {
		super(filename);
		lastTick = System.currentTimeMillis();
		collecting = false;
		durationMs = 3000;
		this.setTypeId((byte)4);
		// The effect animation is created here from animPath. The no-argument constructor leaves
		// it null, so canLeave draws no effect for instances built that way.
		this.loadEffect("other/cui15.anmt");
		if(effectAnim == null){
			effectAnim = new AnimationModel(animPath);
		}
		if(effectAnim != null){
			effectAnim.setAction(0, -1);
		}
	}
	
	/**
	 * 更新方法
	 * 每帧调用
	 *
	 * 功能：
	 * - 隐藏超过等待时间后重新显示
	 */
	@Override
	public final void update() {
		if (!super.getNode().isVisible()) {
			long now = System.currentTimeMillis();
			// The elapsed time is measured from the last hide, e.g. hidden at t with durationMs
			// 3000, the node shows again on the first update after t + 3000.
			if ((int)(now - lastTick) > durationMs) {
				this.setPaused(true);
			}
		}
	}
	
	/**
	 * 释放动画资源
	 * 先调用父类的释放方法，再释放特效动画
	 */
	@Override
	public final void releaseAnims() {
		super.releaseAnims();
		if(effectAnim != null){
			effectAnim.release();
			effectAnim = null;
		}
	}
	
	/**
	 * 设置等待时间
	 * @param collectSeconds 等待时间（秒）
	 */
	public final void setCollectSeconds(int collectSeconds) {
		if(collectSeconds > 0){
			// Values of zero or below keep the previous duration; 5 seconds becomes 5000 ms.
			this.durationMs = collectSeconds * 1000;
		}
	}
	
	/**
	 * 设置采集状态
	 * @param collecting 是否采集中
	 */
	public final void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}
	
	/**
	 * 绘制名称，然后调用父类绘制
	 */
	@Override
	public final boolean canEnter(ClippedBatch batch) {
		// 绘制精灵名称
		int top = super.getNode().getTop();
		if (!Utils.isNullOrEmpty(super.getName())) {
			// The text bounds are cached in spareSprite so the name can be centered at -width/2
			// and placed one text height above the node top.
			super.spareSprite = ParkerGame.getAtlas().computeBounds(super.getName(), GameConfig.textFontSize);
			batch.drawText(super.getName(), -super.spareSprite.width / 2F, top - super.spareSprite.height,
					GameConfig.textFontSize, super.textColor);
		}
		super.canEnter(batch);
		// Returns false whatever the base method returns.
		return false;
	}
	
	/**
	 * 设置节点可见状态
	 * @param paused true=显示, false=隐藏并重新计时
	 */
	public final void setPaused(boolean paused) {
		// The parameter is applied directly as visibility, so true shows the node. Only hiding
		// restarts the timer, which is why update measures from the moment the node was hidden.
		super.getNode().setVisible(paused);
		if (!paused) {
			lastTick = System.currentTimeMillis();
		}
	}
	
	/**
	 * 采集中时绘制采集特效，然后调用父类绘制
	 */
	@Override
	public final boolean canLeave(ClippedBatch batch) {
		if(collecting && effectAnim != null){
			effectAnim.update();
			effectAnim.draw(batch);
		}
		super.canLeave(batch);
		return false;
	}
	
	/**
	 * 获取采集ID
	 * @return 采集点ID
	 */
	public final String getCollectId() {
		return getString("collectId");
	}
	
	/**
	 * 节点是否可见
	 * @return true=可见
	 */
	public final boolean isFinished() {
		// Reports visibility, so it is true while the collect point is shown.
		return super.getNode().isVisible();
	}
}
