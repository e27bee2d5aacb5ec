/*
 * Holds the auto-hunt settings in a singleton that is created on first use. The settings come from
 * two places: a DataObject config, which the config* methods read directly and back with fixed
 * defaults, and field copies, which readSettings fills and setFlag, setIndexedInt and setSpell
 * edit. loadConfig stores the config and, when the saved scene tag differs from the current scene,
 * rebuilds its monster list from the current map's mob points before calling readSettings. The
 * next*Spell methods rotate through the configured spell arrays using persistent cursors and skip
 * spells that SpellBar reports unavailable. buildConfig writes the field copies back into a new
 * DataObject.
 */
package com.game.actor;

import com.game.core.PacketHandler;
import com.game.login.RiskSceneController;
import com.game.login.SpellBar;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * 自动战斗设置管理器 - 管理挂机设置、怪物列表和技能配置
 */
public final class AutoHuntSettings implements PacketHandler {
	// ===== 常量 =====
	private static final int MAX_HEAL_SPELLS = 2; // 治疗技能数量
	private static final int MAX_AIDE_SPELLS = 2; // 辅助技能数量
	/**
	 * Flag indices handled by setFlag: 10 sets autoEnabled, 1 sets the attack sequence and 8 sets
	 * auto revive.
	 */
	private static final int TOGGLE_AUTO_ENABLED = 10;
	private static final int TOGGLE_ATTACK_SEQUENCE = 1;
	private static final int TOGGLE_REVIVE = 8;
	
	// ===== 核心字段 =====
	private boolean autoEnabled; // 挂机开关
	/**
	 * setFlag stores this as 0 or 1, while readSettings copies the raw config int.
	 * isAttackSequence treats any value above 0 as on.
	 */
	private int attackSequence; // 攻击顺序开关
	
	// ===== 血量设置 =====
	private int autoHpRecover; // 自动回血开关
	private int hpLimit; // 血量阈值
	private int autoMpRecover; // 自动回蓝开关
	private int mpLimit; // 蓝量阈值
	private int fastHpLimit; // 快速回血阈值
	private int fastMpLimit; // 快速回蓝阈值
	
	// ===== 宠物设置 =====
	private int autoPetHpRecover; // 自动宠物回血开关
	private int petMpLimit; // 宠物蓝量阈值
	
	// ===== 技能设置 =====
	private boolean autoUseFightSpell; // 自动使用攻击技能
	private boolean autoUseAideSpell; // 自动使用辅助技能
	private boolean autoUseHealSpell; // 自动使用治疗技能
	private int healHpLimit; // 触发治疗技能的血量阈值
	
	// ===== 拾取设置 =====
	private int autoLoot; // 自动拾取开关（0=关闭，1=开启）
	/**
	 * getLootGearQuality raises any value below 2 to 2 before returning it, so the minimum shows
	 * up only through that getter.
	 */
	private int lootGearQuality; // 拾取装备品质（最低为2）
	
	// ===== 其他设置 =====
	private int autoRevive; // 自动复活开关
	private int autoVehicleExpUp; // 自动座骑升级
	private int autoExpUp; // 自动经验升级
	private int autoMoneyUp; // 自动金币升级
	private int autoGearRepair; // 自动装备修理
	private int autoBack; // 自动返回
	private int autoFastHpRecover; // 快速回血开关
	private int autoFastMpRecover; // 快速回蓝开关
	private int autoUpdateConfig; // 自动更新配置
	
	// ===== 怪物/技能列表 =====
	private Vector monsters; // 怪物列表
	/**
	 * clearSpellLists pads this list to 12 empty strings, which lets setSpell and readSettings
	 * call setElementAt on slots 0 to 11 without growing it.
	 */
	private Vector fightSpells; // 攻击技能列表（12个）
	private Vector healSpells; // 治疗技能列表（2个）
	private Vector aideSpells; // 辅助技能列表（2个）
	
	// ===== 配置相关 =====
	private DataObject config;
	/**
	 * Rotation cursors for nextFightSpell, nextHealSpell and nextAideSpells. Each one survives
	 * between calls, so the next call resumes after the last spell tried, and each wraps to 0 when
	 * it reaches the array size.
	 */
	private int fightSpellIndex;
	private int healSpellIndex;
	private int aideSpellIndex;
	private String sceneTag;
	private String gId;
	/**
	 * readSettings caps this at 100, but setIndexedInt stores any value as given.
	 */
	private int interval; // 攻击间隔（最大100）
	private String firstSpell; // 首选技能
	
	/** 单例实例 */
	private static AutoHuntSettings instance;
	/**
	 * Reused array returned by nextAideSpells. Every call returns this same instance, so a later
	 * call overwrites what an earlier caller received.
	 */
	private String[] aideSpellBuffer = new String[2];
	
	/**
	 * 私有构造函数 - 初始化列表
	 */
	private AutoHuntSettings() {
		// The fields are still null during construction, so this branch always runs. The lists
		// start empty, and their slots exist only after clearSpellLists has run.
		if (this.monsters == null) {
			this.monsters = new Vector(20);
			this.fightSpells = new Vector(12);
			this.healSpells = new Vector(2);
			this.aideSpells = new Vector(2);
		}
	}
	
	/**
	 * 清空所有技能列表
	 */
	private void clearSpellLists() {
		// Also empties the monster list. Because readSettings calls this first, the monsters it
		// loads replace the old list instead of being appended to it.
		if (this.monsters != null) {
			this.monsters.removeAllElements();
			this.fightSpells.removeAllElements();
			this.healSpells.removeAllElements();
			this.aideSpells.removeAllElements();
			int i;
			for (i = 0; i < 12; ++i)
				this.fightSpells.add("");
			for (i = 0; i < MAX_HEAL_SPELLS; ++i)
				this.healSpells.add("");
			for (i = 0; i < MAX_AIDE_SPELLS; ++i)
				this.aideSpells.add("");
		}
	}
	
	/**
	 * 读取配置：是否自动使用攻击技能
	 */
	private boolean configAutoUseFightSpell() {
		// A missing config or a key that cannot be read falls through to the default of true.
		if (this.config != null) {
			try {
				return this.config.getBoolean("autoUseFightSpell");
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * 读取配置：是否开启攻击顺序
	 */
	private boolean configAttackSequence() {
		if (this.config != null) {
			try {
				// Any positive stored int counts as enabled, so 0 or a negative value reads as
				// false.
				return this.config.getInt("attackSequence") <= 0 ? false : true;
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * 获取单例实例
	 */
	public static AutoHuntSettings getInstance() {
		// There is no synchronization; the first caller creates the instance and later callers
		// share it.
		if (instance == null)
			instance = new AutoHuntSettings();
		return instance;
	}
	
	/**
	 * 读取配置：触发治疗技能的血量阈值
	 * 
	 * @return 血量阈值
	 */
	public final int configHealHpLimit() {
		// Falls back to 90 when there is no config or the key cannot be read; resetDefaults uses
		// the same value.
		if (this.config != null)
			try {
				return this.config.getInt("healHpLimit");
			} catch (DataException e) {
				e.printStackTrace();
			}
		return 90;
	}
	
	/**
	 * 读取配置：攻击间隔
	 * 
	 * @return 间隔
	 */
	public final int configInterval() {
		if (this.config != null)
			try {
				// Returns the stored value as it is. The 100 cap applies only to the field that
				// readSettings sets.
				return this.config.getInt("interval");
			} catch (DataException e) {
				e.printStackTrace();
			}
		return 60;
	}
	
	/**
	 * 读取配置：自动回血阈值
	 * 
	 * @return 血量阈值
	 */
	public final int configHpLimit() {
		if (this.config != null)
			try {
				return this.config.getInt("hpLimit");
			} catch (DataException e) {
				e.printStackTrace();
			}
		return 90;
	}
	
	/**
	 * Falls back to 30, which matches resetDefaults.
	 */
	public final int configFastHpLimit() {
		if (this.config != null)
			try {
				return this.config.getInt("fastHpLimit");
			} catch (DataException e) {
				e.printStackTrace();
			}
		return 30;
	}
	
	/**
	 * Returns null when the config is missing, heal spells are disabled, the array is absent or
	 * empty, or no entry is available. Each entry is tried at most once per call, starting at
	 * healSpellIndex.
	 */
	public final String nextHealSpell() {
		try {
			if (this.config != null) {
				if (this.configAutoUseHealSpell()) {
					JsonArray spells = this.config.getArray("healSpells");
					if (spells != null) {
						int count = spells.size();
						if (count <= 0) {
							return null;
						} else {
							int i = 0;

							while (i < count) {
								// The modulo keeps the read in range if the array has shrunk since
								// the last call, e.g. a cursor of 4 with a new count of 3 reads
								// entry 1. Example: count 3 and cursor 2 tries entry 2, wraps the
								// cursor to 0, and tries entry 0 next if entry 2 is unavailable.
								String skillName = spells.getString(this.healSpellIndex % count);
								++this.healSpellIndex;
								if (this.healSpellIndex >= count) {
									this.healSpellIndex = 0;
								}

								// The loop exits with null after count unavailable spells, so one
								// full pass with no hit ends the search.
								boolean available = SpellBar.getInstance().isSpellAvailable(skillName);
								if (available) {
									return skillName;
								} else {
									++i;
								}
							}

							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Walks the aide array once from aideSpellIndex and puts each available spell into the buffer
	 * slot matching its loop position. An unavailable spell leaves its slot null, so the result
	 * can be, for example, [null, "b"].
	 */
	public final String[] nextAideSpells() {
		try {
			if (this.config != null) {
				if (!this.configAutoUseAideSpell()) {
					return null;
				} else {
					int i;
					// Clears results from the previous call, because the buffer is shared between
					// calls.
					for (i = 0; i < this.aideSpellBuffer.length; ++i) {
						this.aideSpellBuffer[i] = null;
					}

					JsonArray spells = this.config.getArray("aideSpells");
					if (spells != null) {
						int count = spells.size();
						if (count <= 0) {
							return null;
						} else {
							for (i = 0; i < count; ++i) {
								String skillName = spells.getString(this.aideSpellIndex % count);
								++this.aideSpellIndex;
								if (this.aideSpellIndex >= count) {
									this.aideSpellIndex = 0;
								}

								boolean available = SpellBar.getInstance().isSpellAvailable(skillName);
								if (available) {
									this.aideSpellBuffer[i] = skillName;
								}
							}

							// When the array repeats a name in both slots, the second copy is
							// cleared so the caller casts it only once.
							if (!GameUtils.isEmptyString(this.aideSpellBuffer[0]) && !GameUtils.isEmptyString(this.aideSpellBuffer[1])) {
								if (this.aideSpellBuffer[1].equals(this.aideSpellBuffer[0])) {
									this.aideSpellBuffer[1] = null;
								}
							}

							return this.aideSpellBuffer;
						}
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Like the other config* flags, this defaults to true when the config is absent or the key
	 * cannot be read.
	 */
	public final boolean configAutoUseHealSpell() {
		if (this.config != null) {
			try {
				return this.config.getBoolean("autoUseHealSpell");
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public final boolean configAutoUseAideSpell() {
		if (this.config != null) {
			try {
				return this.config.getBoolean("autoUseAideSpell");
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public final boolean configAutoHpRecover() {
		if (this.config != null) {
			try {
				// The key is spelled "autoHPRecover", the same spelling readSettings and
				// buildConfig use; a positive value means on.
				return this.config.getInt("autoHPRecover") <= 0 ? false : true;
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public final boolean configAutoFastHpRecover() {
		if (this.config != null) {
			try {
				return this.config.getInt("autoFastHPRecover") <= 0 ? false : true;
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public final int configLootGearQuality() {
		if (this.config != null) {
			try {
				return this.config.getInt("lootGearQuality");
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		// The default of 2 equals the minimum that getLootGearQuality enforces on the field.
		return 2;
	}
	
	public final String configSceneTag() {
		if (this.config != null) {
			try {
				return this.config.getString("sceneTag");
				
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		
		// Returns null when there is no config or no readable tag.
		return null;
	}
	
	/**
	 * Rotates through fightSpells in the same way as nextHealSpell. When spells are disabled, the
	 * array is missing or empty, the sequence check fails, no spell is available, or an exception
	 * occurs, it returns the spell bar's own attack spell instead.
	 */
	public final String nextFightSpell(boolean attackSequence) {
		try {
			if (this.config != null && this.configAutoUseFightSpell()) {
				JsonArray spells = this.config.getArray("fightSpells");
				if (spells != null) {
					int count = spells.size();
					// The right-hand operand is evaluated only when attackSequence is false, so
					// this passes when the argument is true or the configured attackSequence is
					// positive.
					if (count > 0 && (attackSequence || this.configAttackSequence() && !attackSequence)) {
						int i = 0;

						while (i < count) {
							String skillName = spells.getString(this.fightSpellIndex % count);
							++this.fightSpellIndex;
							if (this.fightSpellIndex >= count) {
								this.fightSpellIndex = 0;
							}

							boolean available = SpellBar.getInstance().isSpellAvailable(skillName);
							if (available) {
								return skillName;
							} else {
								++i;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 没有可用的配置技能时，使用技能栏中的技能
		String fallback = SpellBar.getInstance().findAttackSpellId();
		return fallback;
	}
	
	public final void setLootGearQuality(int quality) {
		this.lootGearQuality = quality;
	}
	
	/**
	 * 设置整数值
	 * 
	 * @param index 索引：0=治疗阈值, 1=攻击间隔, 2=回血阈值, 3=快速回血阈值
	 * @param value 值
	 */
	public final void setIndexedInt(int index, int value) {
		// Values are stored without checks, and index values other than 0 to 3 are ignored.
		switch (index) {
		case 0:
			this.healHpLimit = value;
			break;
		case 1:
			this.interval = value;
			break;
		case 2:
			this.hpLimit = value;
			break;
		case 3:
			this.fastHpLimit = value;
		}
	}
	
	/**
	 * 设置布尔标志
	 * 
	 * @param index   标志索引
	 *                <ul>
	 *                <li>0 = 是否自动使用攻击技能</li>
	 *                <li>1 = 是否按攻击顺序</li>
	 *                <li>2 = 是否使用治疗技能</li>
	 *                <li>3 = 是否使用辅助技能</li>
	 *                <li>4 = 是否自动回血</li>
	 *                <li>5 = 是否快速回血</li>
	 *                <li>6 = 是否自动拾取</li>
	 *                <li>7 = 是否更新配置</li>
	 *                <li>8 = 是否自动复活</li>
	 *                <li>10 = 挂机开关</li>
	 *                </ul>
	 * @param enabled 是否启用
	 */
	public final void setFlag(int index, boolean enabled) {
		// Index values other than 0 to 8 and 10, including 9, change nothing. Int flags are stored
		// as 0 or 1, and the is* getters test them with > 0.
		switch (index) {
		case TOGGLE_AUTO_ENABLED:
			this.autoEnabled = false;
			if (enabled)
				this.autoEnabled = true;
			break;
		
		case 0:
			this.autoUseFightSpell = false;
			if (enabled)
				this.autoUseFightSpell = true;
			break;
		
		case TOGGLE_ATTACK_SEQUENCE:
			this.attackSequence = 0;
			if (enabled)
				this.attackSequence = 1;
			break;
		
		case 2:
			this.autoUseHealSpell = false;
			if (enabled)
				this.autoUseHealSpell = true;
			break;
		
		case 3:
			this.autoUseAideSpell = false;
			if (enabled)
				this.autoUseAideSpell = true;
			break;
		
		case 4:
			this.autoHpRecover = 0;
			if (enabled)
				this.autoHpRecover = 1;
			break;
		
		case 5:
			this.autoFastHpRecover = 0;
			if (enabled)
				this.autoFastHpRecover = 1;
			break;
		
		case 6:
			this.autoLoot = 0;
			if (enabled)
				this.autoLoot = 1;
			break;
		
		case 7:
			this.autoUpdateConfig = 0;
			if (enabled)
				this.autoUpdateConfig = 1;
			break;
		
		case TOGGLE_REVIVE:
			this.autoRevive = 0;
			if (enabled)
				this.autoRevive = 1;
		}
	}
	
	/**
	 * 加载怪物列表
	 * 
	 * @param monsterArray 怪物数组
	 */
	public final void loadMonsters(JsonArray monsterArray) throws DataException {
		// A null or empty array leaves the current list untouched. Each name is added as checked
		// with the type "champion". A DataException from an entry propagates to the caller and
		// leaves a partly filled list.
		if (monsterArray != null) {
			int count = monsterArray.size();
			if (count > 0) {
				if (this.monsters == null)
					this.monsters = new Vector();
				else
					this.monsters.removeAllElements();
				int i;
				for (i = 0; i < count; ++i) {
					String name = monsterArray.getObject(i).getString("name");
					MonsterEntry entry = new MonsterEntry(true, name, "champion");
					this.monsters.add(entry);
				}
			}
		}
	}
	
	/**
	 * 加载配置文件
	 * 
	 * @param config 配置对象
	 */
	public final void loadConfig(DataObject config) {
		// The config must be non-null, because the next line dereferences it and only
		// DataException is caught.
		this.config = config;

		try {
			this.sceneTag = this.config.getString("sceneTag");
			if (this.sceneTag != null) {
				String currentMapId = RiskSceneController.getInstance().getSceneId();
				// 场景不同时，用当前地图的怪物重建怪物列表
				if (!this.sceneTag.equals(currentMapId)) {
					// The rebuilt list marks every mob point as checked, and it replaces the saved
					// monsters before readSettings reads them. If mobPoints is null, the key is
					// removed and nothing is written, so readSettings finds no monster list.
					if (MapScene.instance != null) {
						this.config.remove("monsters");
						int count;
						if (MapScene.instance.mobPoints != null) {
							count = MapScene.instance.mobPoints.size();
							JsonArray monsterArray = new JsonArray();
							for (int i = 0; i < count; ++i) {
								DataObject mobPoint = (DataObject) MapScene.instance.mobPoints.get(i);
								String name = mobPoint.getString("name");
								String monsterType = mobPoint.getString("monsterType");
								DataObject entry = new DataObject();
								entry.put("checked", true);
								entry.put("name", name);
								entry.put("monsterType", monsterType);
								monsterArray.add(entry);
							}
							this.config.put("monsters", monsterArray);
						}
					}
				}
			}

		} catch (DataException e) {
			e.printStackTrace();
		}

		this.readSettings();
	}
	
	/**
	 * 设置技能槽位
	 * 
	 * @param skillId 技能ID
	 * @param slot    槽位索引（0-11攻击，12-13治疗，14-15辅助）
	 */
	public final void setSpell(String skillId, int slot) {
		// Maps slot 0 to 11 onto fight spells, 12 to 13 onto heal spells and 14 to 15 onto aide
		// spells; for example, slot 15 becomes aide index 1. Slots of 16 and above are ignored.
		// The lists must already be padded by clearSpellLists, because setElementAt does not grow
		// them.
		if (slot < 12)
			this.fightSpells.setElementAt(skillId, slot);
		else if (slot < 14)
			this.healSpells.setElementAt(skillId, slot - 12);
		else if (slot < 16)
			this.aideSpells.setElementAt(skillId, slot - 12 - 2);
	}
	
	/**
	 * 刷新怪物列表（根据选中的怪物名称）
	 * 
	 * @param checkedMonsters 选中的怪物名称列表
	 */
	public final void refreshMonsters(ArrayList checkedMonsters) {
		// A null or empty selection leaves the list unchanged. Otherwise the list is rebuilt from
		// the current map's mob points, and an entry is checked only if its name appears in the
		// selection. For example, selecting ["wolf"] over the points wolf and bear gives wolf
		// checked and bear unchecked.
		if (checkedMonsters != null && checkedMonsters.size() != 0)
			try {
				if (this.monsters == null)
					this.monsters = new Vector();
				else
					this.monsters.removeAllElements();
				ArrayList mobPoints = MapScene.instance.getMobPoints();
				if (mobPoints != null) {
					int mobCount = mobPoints.size();
					boolean selected;
					for (int i1 = 0; i1 < mobCount; ++i1) {
						DataObject entry = (DataObject) mobPoints.get(i1);
						String name = entry.getString("name");
						String monsterType = entry.getString("monsterType");
						int i2 = 0;

						// Linear search through the selection; null or empty names in the
						// selection never match.
						while (true) {
							if (i2 >= checkedMonsters.size()) {
								selected = false;
								break;
							}

							String checkedName = (String) checkedMonsters.get(i2);
							if (!Utils.isNullOrEmpty(checkedName)) {
								if (checkedName.equals(name)) {
									selected = true;
									break;
								}
							}

							++i2;
						}

						this.monsters.add(new MonsterEntry(selected, name, monsterType));
					}
				}
			} catch (Exception e) {
				// The list is cleared before the loop, so a failure partway through leaves only
				// the entries added so far.
				e.printStackTrace();
				AppLog.logException(this, e);
			}
	}
	
	/**
	 * 读取设置：从config对象加载所有配置
	 */
	public final void readSettings() {
		// All keys are read in order inside one try block, so the first missing or unreadable key
		// stops the rest. Fields after it keep their previous values, and the spell slots stay
		// empty.
		this.clearSpellLists();

		try {
			this.gId = this.config.getString("gId");
			// 读取血量设置
			this.autoHpRecover = this.config.getInt("autoHPRecover");
			this.hpLimit = this.config.getInt("hpLimit");
			this.autoMpRecover = this.config.getInt("autoMPRecover");
			this.mpLimit = this.config.getInt("mpLimit");
			// 读取宠物设置
			this.autoPetHpRecover = this.config.getInt("autoPetHPRecover");
			this.petMpLimit = this.config.getInt("petMpLimit");
			// 读取攻击设置
			this.autoUseFightSpell = this.config.getBoolean("autoUseFightSpell");
			AppLog.info("autoUseFightSpell=" + this.autoUseFightSpell);
			this.autoUseHealSpell = this.config.getBoolean("autoUseHealSpell");
			AppLog.info("autoUseHealSpell=" + this.autoUseHealSpell);
			this.healHpLimit = this.config.getInt("healHpLimit");
			this.autoUseAideSpell = this.config.getBoolean("autoUseAideSpell");
			this.interval = this.config.getInt("interval");
			this.attackSequence = this.config.getInt("attackSequence");
			// 攻击间隔最大100
			if (this.interval > 100)
				this.interval = 100;
			// 读取升级设置
			this.autoExpUp = this.config.getInt("autoExpUp");
			this.autoMoneyUp = this.config.getInt("autoMoneyUp");
			this.autoGearRepair = this.config.getInt("autoGearRepair");
			this.autoLoot = this.config.getInt("autoLoot");
			this.autoBack = this.config.getInt("autoBack");
			this.autoRevive = this.config.getInt("autoRevive");
			this.sceneTag = this.config.getString("sceneTag");
			this.lootGearQuality = this.config.getInt("lootGearQuality");
			this.autoFastHpRecover = this.config.getInt("autoFastHPRecover");
			this.fastHpLimit = this.config.getInt("fastHpLimit");
			this.autoFastMpRecover = this.config.getInt("autoFastMPRecover");
			this.fastMpLimit = this.config.getInt("fastMpLimit");
			this.autoVehicleExpUp = this.config.getInt("autoVehicleExpUp");
			this.autoUpdateConfig = this.config.getInt("autoUpdateConfig");
			this.firstSpell = this.config.getString("firstSpell");
			// 读取怪物列表
			JsonArray monsterArray = this.config.getArray("monsters");
			if (monsterArray != null) {
				int count = monsterArray.size();

				for (int i = 0; i < count; ++i) {
					String monsterName = monsterArray.getObject(i).getString("name");
					boolean checked = monsterArray.getObject(i).getBoolean("checked");
					String monsterType = monsterArray.getObject(i).getString("monsterType");
					MonsterEntry monster = new MonsterEntry(checked, monsterName, monsterType);
					// Appended to a list that clearSpellLists has just emptied.
					this.monsters.addElement(monster);
					AppLog.info("挂机敌人列表=" + monsterName);
				}
			}

			// 读取技能列表
			JsonArray spellArray = this.config.getArray("fightSpells");
			if (spellArray != null) {
				int count = spellArray.size();
				for (int i = 0; i < count; ++i) {
					String skillName = spellArray.getString(i);
					// Writes into the padded slots. An array longer than the padding (12, 2 or 2
					// slots) makes setElementAt throw, and the catch below then skips the
					// remaining reads.
					this.fightSpells.setElementAt(skillName, i);
				}
			}

			spellArray = this.config.getArray("healSpells");
			if (spellArray != null) {
				int count = spellArray.size();
				for (int i = 0; i < count; ++i) {
					String skillName = spellArray.getString(i);
					this.healSpells.setElementAt(skillName, i);
				}
			}

			spellArray = this.config.getArray("aideSpells");
			if (spellArray != null) {
				int count = spellArray.size();

				for (int i = 0; i < count; ++i) {
					String skillName = spellArray.getString(i);
					this.aideSpells.setElementAt(skillName, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 以下是各种getter方法，获取配置项
	 */
	public final boolean isAutoHpRecover() { return this.autoHpRecover > 0; }
	
	public final int getHpLimit() { return this.hpLimit; }
	
	/**
	 * Returns the internal vector itself, so callers see later rebuilds and their own changes
	 * affect these settings.
	 */
	public final Vector getMonsters() { return this.monsters; }
	
	public final boolean isAutoUseFightSpell() { return this.autoUseFightSpell; }
	
	public final Vector getFightSpells() { return this.fightSpells; }
	
	public final boolean isAutoUseHealSpell() { return this.autoUseHealSpell; }
	
	public final int getHealHpLimit() { return this.healHpLimit; }
	
	public final Vector getHealSpells() { return this.healSpells; }
	
	public final boolean isAutoUseAideSpell() { return this.autoUseAideSpell; }
	
	public final int getInterval() { return this.interval; }
	
	public final Vector getAideSpells() { return this.aideSpells; }
	
	public final boolean isAutoLoot() { return this.autoLoot > 0; }

	/**
	 * 读取配置：自动拾取设置
	 *
	 * @return autoLoot 配置值
	 */
	public final int configAutoLoot() {
		// Unlike the other readers, this catches every Exception; it falls back to 1.
		if (this.config != null) {
			try {
				return this.config.getInt("autoLoot");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 默认启用
		return 1;
	}
	
	public final boolean isAutoRevive() { return this.autoRevive > 0; }
	
	/**
	 * Also writes the clamped value back to the field, so a stored 0 becomes 2 from here on.
	 */
	public final int getLootGearQuality() {
		if (this.lootGearQuality < 2)
			this.lootGearQuality = 2;
		return this.lootGearQuality;
	}
	
	public final boolean isAttackSequence() { return this.attackSequence > 0; }
	
	public final boolean isAutoFastHpRecover() { return this.autoFastHpRecover > 0; }
	
	public final int getFastHpLimit() { return this.fastHpLimit; }
	
	public final boolean isAutoUpdateConfig() { return this.autoUpdateConfig > 0; }
	
	public final boolean configAutoUpdateConfig() {
		if (this.config != null) {
			try {
				return this.config.getInt("autoUpdateConfig") > 0;
			} catch (DataException e) {
				e.printStackTrace();
			}
		}

		// Unlike the other flags, this one defaults to false.
		return false;
	}
	
	public final boolean isAutoEnabled() {
		return this.autoEnabled;
	}
	
	/**
	 * Serializes the field copies, not the config, so it reflects readSettings and later edits.
	 * The sceneTag is updated to the current scene first, which means a later loadConfig of this
	 * output sees a matching tag and keeps the saved monster list. Empty spell slots are skipped,
	 * so the arrays are compacted, e.g. ["", "a", "", "b"] is written as ["a", "b"]. gId, the pet
	 * settings and firstSpell are not written.
	 */
	public final DataObject buildConfig() throws DataException {
		DataObject result = new DataObject();
		result.put("autoMPRecover", this.autoMpRecover);
		result.put("fastHpLimit", this.fastHpLimit);
		this.sceneTag = RiskSceneController.getInstance().getSceneId();
		result.put("sceneTag", this.sceneTag);
		result.put("autoFastMPRecover", this.autoFastMpRecover);
		JsonArray array = new JsonArray();
		Iterator iterator = this.aideSpells.iterator();

		String spell;
		while (iterator.hasNext()) {
			spell = (String) iterator.next();
			if (!GameUtils.isEmptyString(spell)) {
				array.add(spell);
			}
		}

		result.put("aideSpells", array);
		result.put("attackSequence", this.attackSequence);
		result.put("autoExpUp", this.autoExpUp);
		result.put("fastMpLimit", this.fastMpLimit);
		result.put("autoVehicleExpUp", this.autoVehicleExpUp);
		result.put("autoMoneyUp", this.autoMoneyUp);
		result.put("autoGearRepair", this.autoGearRepair);
		result.put("autoUseFightSpell", this.autoUseFightSpell);
		result.put("autoLoot", this.autoLoot);
		array = new JsonArray();
		iterator = this.fightSpells.iterator();

		while (iterator.hasNext()) {
			spell = (String) iterator.next();
			if (!GameUtils.isEmptyString(spell)) {
				array.add(spell);
			}
		}

		result.put("fightSpells", array);
		result.put("autoBack", this.autoBack);
		array = new JsonArray();
		iterator = this.monsters.iterator();

		while (iterator.hasNext()) {
			MonsterEntry monster = (MonsterEntry) iterator.next();
			DataObject entry = new DataObject();
			entry.put("checked", monster.isChecked());
			entry.put("name", monster.getName());
			entry.put("monsterType", monster.getType());
			array.add(entry);
		}

		result.put("monsters", array);
		result.put("autoHPRecover", this.autoHpRecover);
		result.put("autoUseHealSpell", this.autoUseHealSpell);
		result.put("lootGearQuality", this.lootGearQuality);
		result.put("healHpLimit", this.healHpLimit);
		array = new JsonArray();
		iterator = this.healSpells.iterator();

		while (iterator.hasNext()) {
			spell = (String) iterator.next();
			if (!GameUtils.isEmptyString(spell)) {
				array.add(spell);
			}
		}

		result.put("healSpells", array);
		result.put("autoRevive", this.autoRevive);
		result.put("hpLimit", this.hpLimit);
		result.put("autoUpdateConfig", this.autoUpdateConfig);
		result.put("interval", this.interval);
		result.put("mpLimit", this.mpLimit);
		result.put("autoUseAideSpell", this.autoUseAideSpell);
		result.put("autoFastHPRecover", this.autoFastHpRecover);
		return result;
	}
	
	/**
	 * These values match the fallbacks of the config* readers (90, 60, 90, 30, 2). autoEnabled and
	 * the monster list are left unchanged.
	 */
	public final void resetDefaults() {
		this.attackSequence = 1;
		this.autoUseAideSpell = true;
		this.autoUseFightSpell = true;
		this.autoUseHealSpell = true;
		this.healHpLimit = 90;
		this.interval = 60;
		this.autoHpRecover = 1;
		this.hpLimit = 90;
		this.autoFastHpRecover = 1;
		this.fastHpLimit = 30;
		this.autoLoot = 1;
		this.lootGearQuality = 2;
		this.autoUpdateConfig = 1;
		this.autoRevive = 0;
		this.refreshSpellLists();
	}
	
	/**
	 * Rebuilds the padded spell slots from the spell bar. Lists from filters 0, 1 and 2 fill the
	 * fight, heal and aide slots in that order. Only the first entries that fit are used, e.g.
	 * three heal-filter spells fill the two heal slots with the first two, and missing entries
	 * leave "" in their slots.
	 */
	public final void refreshSpellLists() {
		int i;
		this.clearSpellLists();
		SpellBar spellBar = SpellBar.getInstance();
		ArrayList spells = spellBar.listSpellsByFilter(0);
		int count = spells.size();

		for (i = 0; i < 12; ++i) {
			if (i < count) {
				this.fightSpells.set(i, spells.get(i));
			}
		}

		spells = spellBar.listSpellsByFilter(1);
		count = spells.size();

		for (i = 0; i < MAX_HEAL_SPELLS; ++i) {
			if (i < count) {
				this.healSpells.set(i, spells.get(i));
			}
		}

		spells = spellBar.listSpellsByFilter(2);
		count = spells.size();

		for (i = 0; i < MAX_AIDE_SPELLS; ++i) {
			if (i < count) {
				this.aideSpells.set(i, spells.get(i));
			}
		}

	}
}
