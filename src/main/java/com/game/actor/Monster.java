package com.game.actor;

import com.game.config.GearManager;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

/**
 * 野怪类
 */
public final class Monster extends BaseUnit {
	/**
	 * 气泡是否存在
	 */
	private boolean hasNonsense;
	/**
	 * 气泡
	 */
	private String nonsenseText;
	/**
	 * 气泡显示起始时间
	 */
	private long nonsenseTime;
	/**
	 * 显示气泡时间(s)
	 */
	private final int idleLimit = 5;

	/**
	 * Flag: actor is being pushed back by a crash
	 */
	private boolean moving2 = false;
	/**
	 * Coords where crash occur
	 */
	private float startX = 0, startY = 0;
	/**
	 * Changed Coords of Actor after crash
	 */
	private float targetX = 0, targetY = 0;
	private int lastState = 0;

	/**
	 * 构造函数1
	 */
	public Monster() {
		setTypeId((byte) 2);
	}

	/**
	 * 构造函数2
	 * 
	 * @param model
	 *            Model resource name
	 */
	public Monster(String model) {
		super(model);
		setTypeId((byte) 2);
		loadEffect("other/cui16.anmt");
	}

	// ////////////////////////////////////////////////////////////////////
	// private methods

	/**
	 * 清楚气泡
	 */
	private void clearNonsense() {
		hasNonsense = false;
		nonsenseText = null;
	}

	/**
	 * 根据当前状态更新
	 */
	public final void update() {
		super.update();

		// 切换状态
		switch (state) {
		case 1:
			transitionState(1, -1);
			break;
		case 2:
			transitionState(2, 1);
			break;
		case 4:
			transitionState(3, 1);
			break;
		case 5:
			int currentState = (getNode().getAnimation().getActionIndex());
			// move to the pushed-back position when the action switches to 1
			if (currentState == 1 && (currentState != lastState) && moving2) {
				if (targetX != 0 && targetY != 0) {
					setPosition(targetX, targetY);
				}
			}
			lastState = currentState;
			break;
		default:
			break;
		}

		// 超过显示气泡时间则清除
		if (hasNonsense) {
			if ((int) (System.currentTimeMillis() - nonsenseTime) / 1000 >= idleLimit)
				clearNonsense();
		}

		// 检查技能
		checkSkill();

	}

	/**
	 * Determines if skill and state change is needed
	 */
	// 死亡跟平常攻击的动画切换
	protected final void checkSkill() {
		super.checkSkill();
		// if animation triggered
		if (getNode().getAnimation().isFinished()) {
			switch (state) {
			case 2:
				if (!hasListeners())
					setEnabled(false);
				setState(3);
				break;
			case 4:
				if (!hasListeners())
					setEnabled(false);
				setState(0);
				break;
			case 5:
				if (moving2) {
					if (startX != 0 && startY != 0) {
						setPosition(startX, startY);
						startX = startY = 0;
						targetX = targetY = 0;
					}
					moving2 = false;
				}
				setState(0);
				break;
			case 6:
				/*
				 * Spawn the corpse
				 */
				FadingActor o = (FadingActor) ActorManager.getInstance()
						.acquire((byte) 6);

				try {
					String appearance = getText("appearance");
					if (!Utils.isNullOrEmpty(appearance)) {
						String corpse = getText("corpse");
						String model = String.format("monster/%s.anmt",
								appearance);

						if (o == null) {
							// if no pooled actor
							o = new FadingActor(model);
						} else {
							// reset anmt
							o.loadModel(model);
							o.resetStep();
						}

						o.setProperty("gId", corpse);
						o.setPosition(getPosX(), getPosY());// set position
						o.adjustOffset(direction + 6, -1);// remember
															// direction
						MapScene.instance.addActor(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException(this, e);
				}

				GameUtils.getCurrentScene().removeActor(getNode());

				// after that we remove the monster
				MapScene.instance.removeActor(this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 将生物icon路径与其他封装
	 */
	public final Object resolveValue(String key) {
		return "icontag".equals(key) ? "ui_face_mo_01".concat(",").concat(
				UiLoader.resourcePath) : "hp".equals(key) ? Integer.valueOf(getInt2("hp"))
				: "hpMax".equals(key) ? Integer.valueOf(getInt2("hpMax")) : super.resolveValue(key);
	}

	// ////////////////////////////////////////////////////////////////////
	// public methods

	/**
	 * Initiates destruction procedure
	 * 
	 * @param source
	 *            The attacking actor who initiated death.
	 */
	public final void approachTarget(Actor source) {
		/*
		 * Set hp to zero
		 */
		setProperty("hp", 0);
		/*
		 * Initiate death procedure
		 */
		setState(6);
		/*
		 * Remove any bubbles from this corpse
		 */

		clearNonsense();

		/*
		 * Disable the effect
		 */
		setEffectActive(false);

		/*
		 * move a small step
		 */
		int[] dis = { 64, 100 };
		int distance = dis[GameUtils.randomInt(0, 2)];
		if (source != null) {
			int d = (int) GameUtils.distance(getPosX(), getPosY(),
					source.getPosX(), source.getPosY());
			int dx = (int) ((getPosX() - source.getPosX())
					* distance / d);
			int dy = (int) ((getPosY() - source.getPosY())
					* distance / d);

			float wx = getPosX() + dx;
			float wy = getPosY() + dy;

			// only move if the target spot passes the map check
			int x = (int) wx;
			int y = (int) wy;
			if (stage.getBoard().tileMap.isPassable(x, y)) {
				setPosition(wx, wy);
			}

		}
	}

	/**
	 * 结算并清除动作数据记录
	 * 
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		// 获得动作数据记录
		Object[] entries = dataRecords.toArray();
		// 遍历
		for (int i = 0; i < entries.length; i++) {
			// 获取单条动作
			DataObject entry = (DataObject) entries[i];
			if (entry == null) {
				dataRecords.remove(entry);
			} else {
				try {
					String attackeder = entry
							.getString("attackeder");
					Actor e = ActorManager.getInstance()
							.findById(attackeder);
					if (e != null && e instanceof BaseUnit) {
						/*
						 * Apply the recorded hp change to the target
						 */
						BaseUnit target = (BaseUnit) e;
						double d = (entry
								.getDouble("damage"));
						if (entry.has("hp")) {
							// the record carries the new hp value
							target.setProperty("hp", entry
									.getInt("hp"));
							if (target instanceof PlayerUnit) {
								// report your lifeVal after being added
								((PlayerUnit) target).reportHp();
							}
						} else {
							double lifeVal = target.getHp();
							lifeVal -= d;
							if (lifeVal < 0)
								lifeVal = 0;
							target.setProperty("hp", lifeVal);
							if (target instanceof PlayerUnit) {
								((PlayerUnit) target).reportHp();
							}
						}
						if (d > 0) {
							TrailEffect s = null;
							if (PlayerUnit.mainPlayer == target) {
								s = new TrailEffect(null, null,
										"artfigure3", "-" + (int) d, 1,
										target);
							} else {
								s = new TrailEffect(null, null,
										"artfigure1", "-" + (int) d, 1,
										target);
							}
							target.addBuff(s);
						}

						// Play the effect if there is any
						String effect = entry
								.getString("vfx");
						if (!Utils.isNullOrEmpty(effect)) {
							effect = String.format("%s.anmt", effect);
						}
						MapScene.instance.playEffect(effect, target, 1);
						dataRecords.remove(entry);

					} else {
						dataRecords.remove(entry);
					}
				} catch (Exception e) {
					AppLog.logException(this, e);
				}
			}
		}
	}

	/**
	 * Draws and/or updates the actor
	 * 
	 * @param batch
	 *            ClippedBatch instance
	 */

	public final boolean canEnter(ClippedBatch batch) {

		super.canEnter(batch);
		// 怪物的阴影显示在此处
		if (!Utils.isNullOrEmpty(getName()) && isActive()) {

			drawShadow(batch);
		}

		return false;
	}

	public final boolean canLeave(ClippedBatch batch) {
		super.canLeave(batch);
		if (hasNonsense) {
			if (!Utils.isNullOrEmpty(nonsenseText)) {
				int h = getNode().getTop();
				batch.drawText(nonsenseText, 0, h,
						GameConfig.textFontSize, com.badlogic.gdx.graphics.Color.WHITE);
			}
		}
		return false;
	}

	/**
	 * Begin crashing a monster.
	 * 
	 * @param target
	 */
	public final void beginMove(BaseUnit target) {
		moving2 = true;
		startX = getPosX();
		startY = getPosY();

		/*
		 * move a small step
		 */
		if (target != null) {
			int d = (int) GameUtils.distance(getPosX(), getPosY(),
					target.getPosX(), target.getPosY());
			int dx = (int) ((getPosX() - target.getPosX())
					* 30.0F / d);
			int dy = (int) ((getPosY() - target.getPosY())
					* 30.0F / d);

			float wx = dx + getPosX();
			float wy = dy + getPosY();

			targetX = wx;
			targetY = wy;

		}
	}

	/**
	 * 随机显示一句闲聊气泡
	 */
	public final void triggerNonsense() {
		String monsterId = getText("monsterId");
		GearManager tdm = GearManager.getInstance();
		DataObject monster = tdm.getGear(monsterId);
		if (monster != null) {
			try {
				JsonArray arr = monster
						.getArray("nonsense");
				if (arr != null && arr.size() > 0) {
					int idx = GameUtils.randomInt(0, arr.size());
					String nonsense = arr.getString(idx);
					if (!Utils.isNullOrEmpty(nonsense)) {
						hasNonsense = true;
						nonsenseText = nonsense;
						nonsenseTime = System.currentTimeMillis();
					}
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
	}

	public final void triggerAttackNonsense() {
		String monsterId = getText("monsterId");
		GearManager tdm = GearManager.getInstance();
		DataObject monster = tdm.getGear(monsterId);
		if (monster != null) {
			try {
				JsonArray arr = monster
						.getArray("attackNonsense");
				if (arr != null && arr.size() > 0) {
					int idx = GameUtils.randomInt(0, arr.size());
					String nonsense = arr.getString(idx);
					if (!Utils.isNullOrEmpty(nonsense)) {
						hasNonsense = true;
						nonsenseText = nonsense;
						nonsenseTime = System.currentTimeMillis();
					}
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
	}
}
