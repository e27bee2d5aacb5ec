/*
 * Holds the game's data template catalogs and derives gear, runestone, skill and text values from
 * them. Catalogs are injected through setters and read back through getters or id lookups, and the
 * shared config catalog supplies the named sheets used by the calculations. Static helpers reach
 * the catalogs through the shared instance from getInstance, so the catalogs must be set before
 * those helpers run. initTables fills the class tables that the score methods depend on; until it
 * runs, those methods return 0. Most data read failures are printed and turned into a default such
 * as 0, false, null or an empty string.
 */
package com.game.config;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.login.LoginController;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.collect.PropertyBag;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 游戏数据加载和计算
 */
public final class GearManager implements PacketHandler {

	/**
	 * Created lazily by getInstance; the static helpers below read catalogs only through this
	 * instance.
	 */
	private static GearManager instance;

	/**
	 * 属性和系的对应
	 */
	public static Hashtable elementIds;

	/**
	 * 静态初始化
	 */
	static {
		// Maps each class key to an integer; initTables fills it, and calcEquipScore uses the
		// integer as an index into a runestone value record's contents.
		elementIds = new Hashtable();
	}

	/**
	 * 各种数据表的的引用
	 */
	private TemplateCatalog buffTable;
	/**
	 * Each catalog field stays null until its setter runs; the id lookups below call getRecord on
	 * it directly, so looking up a non-empty id before the setter runs throws
	 * NullPointerException.
	 */
	private TemplateCatalog petTable;
	private TemplateCatalog sealTable;
	private TemplateCatalog bondTable;
	private TemplateCatalog fashionTable;
	private TemplateCatalog petSkillTable;
	private TemplateCatalog hornTable;
	private TemplateCatalog wingTable;
	private TemplateCatalog headTable;
	private TemplateCatalog tailTable;
	private TemplateCatalog equipTable;
	private TemplateCatalog titleTable;
	private TemplateCatalog medalTable;
	private TemplateCatalog trainingTable;
	/**
	 * getErrorMessage checks this one for null and answers "no error info" when it is unset.
	 */
	private TemplateCatalog errorInfoTable;
	/**
	 * formatActionValue reads this field through getInstance, so description text resolves to 0
	 * values only when lookups inside it fail, and stays unresolved only when the table is null.
	 */
	private TemplateCatalog valueTable;
	private TemplateCatalog skillSpellTable;
	/**
	 * Holds many named sheets read with getRecordFrom(sheet, key): PropValue, Quality_Info,
	 * Soul_Cost, GearValue, GearSlotInfo, Gear_Cost, VIPInfo, Config_Marriage, Config_Feeling,
	 * Property and Vehicle_Grade; most calculations fail without it.
	 */
	private TemplateCatalog configTable;
	private TemplateCatalog loveEffectTable;
	private TemplateCatalog mountTable;
	private TemplateCatalog vehicleTable;

	private TemplateCatalog gearTable;

	private TemplateCatalog gearCostTable;

	private TemplateCatalog gearValueTable;

	private TemplateCatalog gearSlotTable;

	private TemplateCatalog gearCreatorTable;

	private TemplateCatalog itemTable;
	private TemplateCatalog gearSourceTable;
	private TemplateCatalog runestoneTable;
	private TemplateCatalog runestoneValueTable;
	private TemplateCatalog propertyListTable;
	private TemplateCatalog serviceTable;
	/**
	 * getVehicleGrade reads the Vehicle_Grade sheet of configTable and does not use this field.
	 */
	private TemplateCatalog vehicleGradeTable;
	private TemplateCatalog skillTable;
	private TemplateCatalog skillEffectTable;
	private TemplateCatalog skillLevelTable;

	/**
	 * An array of n upgrade entries allows levels 1 to n + 1, because entry k holds the cost of
	 * going from level k + 1 to k + 2; three entries give 4, and a null array gives 1.
	 */
	public static int getMaxLevel(JsonArray arr) {
		if (arr != null) {
			return arr.size() + 1;
		}
		return 1;
	}

	/**
	 * Returns 0 both for null data and for a failed read, so callers cannot tell a missing field
	 * from a real 0.
	 */
	public static int getOwnerLevel(DataObject data) {
		if (data != null) {
			try {
				return data.getInt("ownerLevel");
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Returns 5 when the level is already at getMaxLevel, when upgradeReq is missing or when a
	 * read fails; otherwise it returns the code from checkRequirements, 0 meaning the upgrade is
	 * allowed.
	 */
	public static int checkUpgrade(DataObject data, int level, int money, long exp, int ownerLevel) {
		if (data != null) {
			try {
				JsonArray requests = data.getArray("upgradeReq");
				if (requests != null) {
					if (level >= getMaxLevel(requests)) {
						// 等级已经达到最高级，无法升级
						return 5;
					}
					// Levels are 1-based, so level 2 with three entries (maximum 4) reads entry
					// index 1.
					data = requests.getObject(level - 1);
					return checkRequirements(data, level, money, exp, ownerLevel);
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return 5;
	}

	/**
	 * Codes differ from checkRequirements: 1 is money, 2 is experience and 3 is owner level,
	 * tested in that order; 0 is also returned when learnReq is absent or a read fails.
	 */
	public static int checkLearn(DataObject data, int money, long exp, int ownerLevel) {
		if (data != null) {
			try {
				DataObject requests = data.getObject("learnReq");
				if (requests != null) {
					int levelRequest = requests.getInt("ownerLevel");
					int moneyRequest = requests.getInt("money");
					long expRequest = requests.getLong("exp");
					if (moneyRequest > money) {
						// 铜钱不够
						return 1;
					}
					if (expRequest > exp) {
						// 经验不够
						return 2;
					}
					if (levelRequest > ownerLevel) {
						// 等级不够
						return 3;
					}
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 计算符文加成属性点数<br>
	 * ROUND[ROUND[G * Q * 0.75 * 1.2] / R]
	 * 
	 * @param levelData
	 *            等级的模板数据
	 * @param propertyData
	 *            属性的模板数据
	 * @param level
	 *            符文等级
	 * @param runestoneValueId
	 *            符文加成属性id
	 * @param runestonePropertyId
	 *            符文基本属性id
	 * @return 返回加成后基本属性数值
	 */
	public static int calcGearPower(DataObject levelData, DataObject propertyData, int level, int runestoneValueId, int runestonePropertyId) {
		// q is read from the level record under the value id and r from the property record under
		// the property id, both as decimal string keys, defaulting to 0.
		int q = GearManager.getValueOf(levelData, runestoneValueId);
		int r = GearManager.getPropertyValue(propertyData, runestonePropertyId);
		// For level 4, g = 150 + 74 + 100 × 0.5 = 274; with q = 10 and r = 3, the inner round
		// gives round(274 × 10 × 0.9) = 2466, and the long-by-int division truncates to 822 before
		// the outer round.
		double g = 150.0f + 18.5f * level + 100 * Math.pow(level, -0.5);
		double p = 1.2f;
		double l = Math.round(Math.round(g * q * 0.75 * p) / r);
		return (int) l;
	}

	/**
	 * 计算装备属性分数
	 * 
	 * @param bag
	 *            属性集合
	 * @param direction
	 *            方向，0表示正常属性分数，1表示正方向，-1表示负方向，
	 */
	private int calcPropertyScore(PropertyBag bag, int direction) {
		// Multiplies each present property by its PropValue weight and by the class factor from
		// getDirectionFactor, then divides the sum by 50; classes without a weights array give 0.
		int result = 0;
		int[] weights;
		if (bag == null) {
			return result;
		}
		String clazz = bag.getString("class");
		// Weights come from initTables; an unknown or missing class key gives null here and a
		// score of 0.
		weights = (int[]) this.attributeWeights.get(clazz);
		if (weights == null) {
			return result;
		}
		// The PropValue row maps a 1-based property id, written as a string, to the score value of
		// one point of that property.
		DataObject data = configTable.getRecordFrom("PropValue", "PropValue");
		int score = 0;
		try {
		// Index i of PROPERTY_KEYS pairs with weights[i] and with PropValue key i + 1, so the
		// three arrays must share one order.
		for (int i = 0; i < PROPERTY_KEYS.length; i++) {
			if (PROPERTY_KEYS[i] != null && bag.has(PROPERTY_KEYS[i])) {
				Object p = bag.get(PROPERTY_KEYS[i]);
				// Boolean flags carry no amount and are skipped; any other value type is also
				// ignored.
				if (p instanceof Boolean) {
					continue;
				} else if (p instanceof Integer) {
					int value = data.getInt(Integer.toString(i + 1));
					int v = ((int) ((Integer) p).intValue()) * value * getDirectionFactor(direction, weights[i]);
					score += v;
				} else if (p instanceof Long) {
					int value = data.getInt(Integer.toString(i + 1));
					// Long and Double terms are added as wide values and the total is cast back to
					// int on each step, so a Double term's fraction is truncated toward zero as it
					// is added.
					score = (int) (score + ((Long) p).longValue() * value * getDirectionFactor(direction, weights[i]));
				} else if (p instanceof Double) {
					int value = data.getInt(Integer.toString(i + 1));
					score = (int) (score + ((Double) p).doubleValue() * value * getDirectionFactor(direction, weights[i]));
				}
			}
		}
		} catch (DataException e) {
			e.printStackTrace();
		}
		// score / 50 is integer division before floor, so 149 gives 2 and -149 gives -2, rounding
		// toward zero.
		result = (int) Math.floor(score / 50);
		return result;
	}

	/**
	 * The first call builds an instance with empty maps and null catalogs; nothing is loaded here.
	 */
	public static GearManager getInstance() {
		if (instance == null) {
			instance = new GearManager();
		}
		return instance;
	}

	/**
	 * Valid i runs from 1 to the array size and reads index i - 1; with three entries, i = 1..3
	 * return entries 0..2, and 0, 4 or a null array give null.
	 */
	public static DataObject getEntryAt(JsonArray requests, int i) {
		if (requests == null || i <= 0 || i >= getMaxLevel(requests)) {
			return null;
		}
		int index = i - 1;

		try {
			return requests.getObject(index);
		} catch (DataException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces one bracketed placeholder such as "[0/2/atk%]" with a yellow markup value: group 0
	 * of actions, action 2, parameter "atk", shown as a percent; keys that are not three
	 * slash-separated parts, or that point outside the arrays, come back unchanged.
	 */
	private static String formatActionValue(JsonArray actions, int level, String key) {
		try {
			if (actions != null) {
				String[] keys = key.split("/");
				if (keys.length == 3) {
					// The first part drops its leading '[' and the last part drops its trailing
					// ']'; the first two parts must be integers, since NumberFormatException is
					// not caught here.
					String _t = keys[0].substring(1);
					int actionsIndex = Integer.parseInt(_t);
					_t = keys[1];
					int index = Integer.parseInt(_t);
					_t = keys[2].substring(0, keys[2].length() - 1);

					boolean isPercent = false;
					char type = 0;

					// A trailing '%' marks the value as a percent and is stripped before the
					// parameter name is matched.
					if (_t.charAt(_t.length() - 1) == '%') {
						_t = _t.substring(0, _t.length() - 1);
						isPercent = true;
					}

					int len = _t.length() - 2;
					// If the second-to-last character is '%' or a backslash, the last character is
					// a type marker; both characters are stripped, and a '%' there also sets
					// percent, so "hp%d" yields name "hp" shown as a percent.
					if (len >= 0 && (_t.charAt(len) == '%' || _t.charAt(len) == '\\')) {
						type = _t.charAt(_t.length() - 1);
						if (_t.charAt(_t.length() - 2) == '%') {
							isPercent = true;
						}
						_t = _t.substring(0, _t.length() - 2);
					}
					if (actionsIndex < actions.size()) {
						JsonArray groupActions = actions.getObject(actionsIndex).getArray("actions");
						JsonArray params;
						if (index < groupActions.size()) {
							params = groupActions.getObject(index).getArray("parameters");
							String paramName = _t;
							String dictId = "0";
							// The first parameter whose name matches supplies the value-table
							// record id; if none matches, record "0" is used.
							for (int i = 0, len2 = params.size(); i < len2; ++i) {
								DataObject data = params.getObject(i);
								String name = data.getString("name");
								String paramValue = data.getString("value");
								if (name != null && name.equals(paramName)) {
									dictId = paramValue;
									break;
								}
							}
							float value = 0f;
							float min = 0f;
							int currMax = -1;
							int currMin = Integer.MAX_VALUE;
							try {
								TemplateCatalog t = GearManager.getInstance().valueTable;
								if (t != null) {
									DataObject requests = t.getRecord(dictId);
									if (requests != null) {
										boolean matched = false;
										JsonArray arr = requests.getArray("valueList");
										if (arr != null) {
											// valueList element i belongs to level i + 1; the loop
											// stops at an exact level match while tracking the
											// highest and lowest levels seen.
											for (int i = 0, len2 = arr.size(); i < len2; ++i) {
												double hv = arr.getDouble(i);
												int ilv = i + 1;
												if (ilv > currMax) {
													currMax = ilv;
													value = (float) hv;
												}
												if (ilv < currMin) {
													currMin = ilv;
													min = (float) hv;
												}
												if (ilv == level) {
													value = (float) hv;
													matched = true;
													break;
												}
											}
										}
										// 没有对应等级时，超过最高等级取最高等级的值，否则取最低等级的值
										if (!matched && level <= currMax) {
											value = min;
										}
									}
								}
							} catch (DataException e) {
								// A failed lookup prints and shows 0 instead of leaving the
								// placeholder.
								e.printStackTrace();
								value = 0f;
							}
							if (!isPercent) {
								// Both branches produce the same markup, so the type marker only
								// affects which characters were stripped from the name.
								switch (type) {
								case 0: {
									key = "<sp ct=\"yellow\">" + String.valueOf(Math.abs((int) value)) + "</sp>";
									break;
								}
								default: {
									key = "<sp ct=\"yellow\">" + String.valueOf(Math.abs((int) value)) + "</sp>";
									break;
								}
								}
							} else {
								// Percent values are scaled by 100 and truncated, so 0.25 shows as
								// "25%"; non-percent values are shown as the truncated absolute
								// integer, so -12.7 shows as 12.
								key = "<sp ct=\"yellow\">" + String.valueOf((int) (Math.abs(value) * 100f)) + "%</sp>";
							}
						}
					}
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Replaces every bracketed placeholder in the description with its value at the given level,
	 * using the record's actionGroups; null data or an empty description give "".
	 */
	public static String buildDescription(DataObject data, int level) {
		if (data == null) {
			return "";
		}
		String desc = null;
		JsonArray actions = null;
		try {
			desc = data.getString("description");
			actions = data.getArray("actionGroups");
		} catch (DataException e) {
			e.printStackTrace();
		}
		if (!Utils.isNullOrEmpty(desc)) {
			ArrayList keys = new ArrayList();
			int index = 0, leftIndex = 0, rightIndex = 0;
			do {
				// Scanning resumes at the last ']', so the next '[' is found after it; an unclosed
				// '[' ends the scan and leaves that text as it is.
				leftIndex = desc.indexOf('[', index);
				if (leftIndex >= 0) {
					rightIndex = desc.indexOf(']', leftIndex);
					if (rightIndex >= 0) {
						keys.add(desc.substring(leftIndex, rightIndex + 1));
						index = rightIndex;
					} else {
						break;
					}
				} else {
					break;
				}
			} while (true);
			if (keys.size() > 0) {
				for (Iterator it = keys.iterator(); it.hasNext();) {
					String key = (String) it.next();
					// String.replace swaps every copy of a placeholder, so a placeholder that
					// appears twice is formatted once and the second pass finds nothing.
					desc = desc.replace(key, formatActionValue(actions, level, key));
				}
			}
		} else {
			desc = "";
		}
		return desc;
	}

	/**
	 * Reads base's propertyId and returns its text from data; a failed read gives "", and a null
	 * data record gives null through getPropertyValueText.
	 */
	public static String getPropertyDesc(DataObject data, DataObject base) {
		String s;
		try {
			s = GearManager.getPropertyValueText(data, base.getInt("propertyId"));
		} catch (DataException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	// 根据方向和属性权重类型判断该属性是否计入评分
	private static int getDirectionFactor(int direction, int type) {
		int ret = 0;
		if (direction == 0) {
			if (type != 0) {
				ret = 1;
			}
		} else if (direction == 1) {
			if (type > 0) {
				ret = 1;
			}
		} else if (direction == -1) {
			if (type < 0 || type == 2) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Tests level, money, experience and owner level in that order and returns 1 to 4 for the
	 * first unmet one; 0 means all are met, and a failed read also gives 0.
	 */
	public static int checkRequirements(DataObject data, int level, int money, long exp, int ownerLevel) {
		try {
			int levelRequest = data.getInt("level");
			int moneyRequest = data.getInt("money");
			long expRequest = data.getLong("exp");
			int ownerLevelRequest = data.getInt("ownerLevel");
			if (levelRequest > level) {
				// 等级还未满足，无法升级
				return 1;
			} else if (moneyRequest > money) {
				// 铜钱不够
				return 2;
			} else if (expRequest > exp) {
				// 经验不够
				return 3;
			} else if (ownerLevelRequest > ownerLevel) {
				// 等级不够
				return 4;
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Maps a class key to an int array indexed by property id minus 1; initTables fills only three
	 * classes, so any other class scores 0 in the score methods.
	 */
	private final Map attributeWeights;
	/**
	 * Maps a quest template file path to its loaded catalog, so each file is loaded at most once.
	 */
	private Hashtable questTemplateCache;

	/**
	 * Finds the Config_Marriage token whose itemId matches, follows its loveEffectDictId into the
	 * love effect table, and returns the attrs of the contents entry whose numeric key equals id;
	 * any exception, including a key that is not a number, gives null.
	 */
	private JsonArray findMarriageAttrs(int id, String memoryItemId) {
		try {
			DataObject _tDataObject = this.configTable.getRecordFrom("Config_Marriage", "Config_Marriage");
			JsonArray tokenItemList = _tDataObject.getArray("tokenItemList");
			if (tokenItemList != null) {
				for (int i = 0; i < tokenItemList.size(); i++) {
					_tDataObject = tokenItemList.getObject(i);
					if (_tDataObject != null) {
						String itemId = _tDataObject.getString("itemId");
						if (itemId != null && itemId.equals(memoryItemId)) {
							String _t = _tDataObject.getString("loveEffectDictId");
							if (_t != null) {
								TemplateCatalog table = GearManager.getInstance().loveEffectTable;
								if (table != null) {
									_tDataObject = table.getRecord(_t);
									JsonArray arr = _tDataObject.getArray("contents");
									if (arr != null) {
										for (int j = 0, len2 = arr.size(); j < len2; ++j) {
											DataObject current = arr.getObject(j);
											int lid = Integer.parseInt(current.getString("key"));
											if (lid == id) {
												return current.getArray("attrs");
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when spellId is exactly the literal "SpellTemplate-9700"; a failed read gives
	 * false.
	 */
	public static boolean isSpecialSpell(DataObject data) {
		try {
			String sp = data.getString("spellId");
			if ("SpellTemplate-9700".equals(sp)) {
				return true;
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Defaults to true, so null data or a failed read counts as met.
	 */
	public static boolean isOwnerLevelMet(DataObject data, int level) {
		boolean ret = true;
		try {
			if (data != null) {
				int levelRequest = data.getInt("ownerLevel");
				if (levelRequest > level) {
					ret = false;
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Levels 35 and above return 0 at once; negative levels read entry 0, and other levels read
	 * contents[level] of the runestone's levelUpItemNumDictId list.
	 */
	public static int getLevelUpItemNum(String id, int level) {
		int ret = 0;
		try {
			if (!GameUtils.isEmptyString(id)) {
				if (level >= 35) {
					return ret;
				}
				DataObject data = GearManager.getInstance().getRunestone(id);
				String dictId = data.getString("levelUpItemNumDictId");
				if (!GameUtils.isEmptyString(dictId)) {
					if (level > 35) {
						level = 35;
					}
					if (level < 0) {
						level = 0;
					}
					data = GearManager.getInstance().propertyListTable.getRecord(dictId);
					JsonArray arr = data.getArray("contents");
					data = arr.getObject(level);
					ret = data.getInt("value");
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Accepts either an Integer 1 or a Boolean true; any other type, a missing field or any
	 * exception gives false.
	 */
	public static boolean isBattleSkill(DataObject data) {
		try {
			Object obj = data.get("isBattleSkill");
			if (obj != null) {
				if (obj instanceof Integer) {
					if ((Integer) obj == 1) {
						return true;
					}
				} else if (obj instanceof Boolean) {
					return (Boolean) obj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Defaults to true, so null data or a failed read counts as enough money.
	 */
	public static boolean isMoneyEnough(DataObject data, int currentMoney) {
		boolean ret = true;
		try {
			if (data != null) {
				int levelRequest = data.getInt("money");
				if (levelRequest > currentMoney) {
					// 铜钱不够
					ret = false;
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Clamps the level to 0..35 and reads contents[level].value from the runestone's
	 * propertyListDictId list, so level 50 reads entry 35.
	 */
	public static int getPropertyListNum(String id, int level) {
		int ret = 0;
		try {
			if (!GameUtils.isEmptyString(id)) {
				DataObject data = GearManager.getInstance().getRunestone(id);
				String dictId = data.getString("propertyListDictId");
				if (!GameUtils.isEmptyString(dictId)) {
					if (level > 35) {
						level = 35;
					}
					if (level < 0) {
						level = 0;
					}
					data = GearManager.getInstance().propertyListTable.getRecord(dictId);
					JsonArray arr = data.getArray("contents");
					data = arr.getObject(level);
					ret = data.getInt("value");
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Looks up the text under the property id written as a decimal string; null data or a failed
	 * read gives null.
	 */
	public static String getPropertyValueText(DataObject dict, int runestonePropId) {
		if (dict != null) {
			try {
				return dict.getString(Integer.toString(runestonePropId));
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static boolean isHealSkill(DataObject data) {
		try {
			Object obj = data.get("isHealSkill");
			if (obj != null) {
				if (obj instanceof Integer) {
					if ((Integer) obj == 1) {
						return true;
					}
				} else if (obj instanceof Boolean) {
					return (Boolean) obj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Missing data or a failed read gives 0.
	 */
	public static int getPropertyValue(DataObject data, int id) {
		int ret = 0;
		if (data != null) {
			try {
				ret = data.getInt(Integer.toString(id));
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Clamps the level to 1..4 to choose runestoneDict1 to runestoneDict4 of the slot's
	 * GearSlotInfo row, so level 0 reads runestoneDict1 and level 9 reads runestoneDict4; a
	 * missing row or failed read gives "".
	 */
	private String getRunestoneDictId(String slot, int level) {
		if (level <= 0) {
			level = 1;
		}
		if (level > 4) {
			level = 4;
		}
		try {
			DataObject data = this.configTable.getRecordFrom("GearSlotInfo", slot);
			if (data != null) {
				return data.getString("runestoneDict" + String.valueOf(level));
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same rule as isBattleSkill, applied to isAssistSkill.
	 */
	public static boolean isAssistSkill(DataObject data) {
		try {
			Object obj = data.get("isAssistSkill");
			if (obj != null) {
				if (obj instanceof Integer) {
					if ((Integer) obj == 1) {
						return true;
					}
				} else if (obj instanceof Boolean) {
					return (Boolean) obj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Used by calcGearPower; the id is written as a decimal string key and defaults to 0.
	 */
	private static int getValueOf(DataObject data, int id) {
		int ret = 0;
		if (data != null) {
			try {
				ret = data.getInt(Integer.toString(id));
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * True only when bigIcon is exactly one character long; read failures are swallowed without
	 * printing.
	 */
	public static boolean isLargeIcon(DataObject data) {
		boolean ret = false;
		try {
			if (data != null) {
				String desc = data.getString("bigIcon");
				if (!Utils.isNullOrEmpty(desc)) {
					if (desc.length() == 1) {
						ret = true;
					}
				}
			}
		} catch (DataException e) {

		}
		return ret;
	}

	/**
	 * An item counts as stackable only when stackMax is above 1.
	 */
	public static boolean isStackable(DataObject data) {
		boolean ret = false;
		if (data != null) {
			try {
				int min = data.getInt("stackMax");
				if (min > 1) {
					ret = true;
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Reads the name from the runestone table; an empty id gives "" and a failed read keeps "".
	 */
	public static String getItemName(String id) {
		if (GameUtils.isEmptyString(id)) {
			return "";
		}
		String name = "";
		try {
			DataObject data = GearManager.getInstance().getRunestone(id);
			name = data.getString("name");
		} catch (DataException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Appends ",icon/item.tdpk" to the record's icon; a failed read gives null.
	 */
	public static String getItemIcon(String id) {
		String ret = null;
		try {
			DataObject data = GearManager.getInstance().getRunestone(id);
			ret = data.getString("icon").concat(",").concat("icon/item.tdpk");
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Follows the runestone record's serviceType into the service table and returns its
	 * unboundGoodsId; no serviceType or a failed read gives null.
	 */
	public static String getUnboundGoodsId(String id) {
		try {
			DataObject data = GearManager.getInstance().getRunestone(id);
			String sertype = data.getString("serviceType");
			if (sertype != null) {
				data = GearManager.getInstance().serviceTable.getRecord(sertype);
				return data.getString("unboundGoodsId");
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final TemplateCatalog getFashionTable() {
		return fashionTable;
	}

	public final void setPetSkillTable(TemplateCatalog petSkillTable) {
		this.petSkillTable = petSkillTable;
	}

	public final TemplateCatalog getPetSkillTable() {
		return petSkillTable;
	}

	public final void setHornTable(TemplateCatalog hornTable) {
		this.hornTable = hornTable;
	}

	public final TemplateCatalog getHornTable() {
		return hornTable;
	}

	public final void setWingTable(TemplateCatalog wingTable) {
		this.wingTable = wingTable;
	}

	public final TemplateCatalog getWingTable() {
		return wingTable;
	}

	public final void setHeadTable(TemplateCatalog headTable) {
		this.headTable = headTable;
	}

	public final TemplateCatalog getHeadTable() {
		return headTable;
	}

	public final void setTailTable(TemplateCatalog tailTable) {
		this.tailTable = tailTable;
	}

	public final TemplateCatalog getTailTable() {
		return tailTable;
	}

	public final void setErrorInfoTable(TemplateCatalog errorInfoTable) {
		this.errorInfoTable = errorInfoTable;
	}

	public final TemplateCatalog getErrorInfoTable() {
		return errorInfoTable;
	}

	public final void setValueTable(TemplateCatalog valueTable) {
		this.valueTable = valueTable;
	}

	public final TemplateCatalog getValueTable() {
		return valueTable;
	}

	public final void setSkillSpellTable(TemplateCatalog skillSpellTable) {
		this.skillSpellTable = skillSpellTable;
	}

	public final TemplateCatalog getSkillSpellTable() {
		return skillSpellTable;
	}

	/**
	 * Nearly every calculation below reads this catalog, so it must be set before them.
	 */
	public final void setConfigTable(TemplateCatalog configTable) {
		this.configTable = configTable;
	}

	public final TemplateCatalog getConfigTable() {
		return configTable;
	}

	public final void setLoveEffectTable(TemplateCatalog loveEffectTable) {
		this.loveEffectTable = loveEffectTable;
	}

	/**
	 * Clears both maps before filling them, so repeated calls replace rather than add entries;
	 * must run before any score method.
	 */
	public final void initTables() {
		elementIds.clear();
		elementIds.put("leiyin", 1);
		elementIds.put("jiuzhou", 2);
		elementIds.put("tianxiang", 3);
		elementIds.put("taishang", 4);
		elementIds.put("tianlong", 5);
		elementIds.put("yaochi", 6);

		this.attributeWeights.clear();
		// Each array holds 43 weights for property ids 1 to 43; under getDirectionFactor, 2 counts
		// in every direction, 1 only for positive, -1 only for negative, and 0 never.
		this.attributeWeights.put("jiuzhou", new int[] { 1, -1, -1, 0, 2, -1, 2, 0, 0, 1, 1, 0, 1, 0, -1, -1, 0, 0, 1, -1, -1, -1, -1, 1, 0, 0, 0, 1, -1, -1, -1, -1, -1, 1, 0, 0, 0, 1, -1, -1, -1, -1, -1 });
		this.attributeWeights.put("yaochi", new int[] { 0, -1, -1, 1, 2, -1, 2, 0, 0, 1, 0, 1, 0, 1, -1, -1, 0, 0, 1, -1, -1, -1, -1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1 });
		this.attributeWeights.put("tianlong", new int[] { 1, -1, -1, 1, 2, -1, 2, 0, 0, 1, 1, 1, 1, 1, -1, -1, 0, 0, 1, -1, -1, -1, -1, 1, 0, 1, 0, 0, -1, -1, -1, -1, -1, 1, 0, 1, 0, 0, -1, -1, -1, -1, -1 });
	}

	public final TemplateCatalog getLoveEffectTable() {
		return loveEffectTable;
	}

	/**
	 * 计算装备评分
	 */
	public final double calcEquipScore(EquipmentItem equip, DataObject template, String m) throws DataException {
		// Sums base properties, strength bonus, quality entries and four runestone slots, each
		// multiplied by its PropValue weight and class factor; missing records here throw rather
		// than being caught.
		int s = 0;
		if (equip == null || template == null) {
			return 0;
		}
		String clazz = template.getString("class");
		// When the template has no class, the caller's m is used as the class key.
		if (GameUtils.isEmptyString(clazz) && m != null) {
			clazz = m;
		}
		if (!this.attributeWeights.containsKey(clazz)) {
			return 0;
		}
		DataObject template2 = template.getObject("gearTemplate");
		int t = template2.getInt("gearType");
		// Strength level is passed as both owner level and gear level, so an unstrengthened item
		// gets a base value of 0.
		int baseValue = calcBaseValue(equip.getStrengthLevel(), t, equip.getStrengthLevel(), equip.getCurrentQuality());
		DataObject data = this.configTable.getRecordFrom("PropValue", "PropValue");
		JsonArray baseProperties = template2.getArray("baseProperty");
		for (int i = 0, len = baseProperties.size(); i < len; ++i) {
			DataObject base = baseProperties.getObject(i);
			int _t = base.getInt("value");
			int id = base.getInt("id");
			// Quality 0 uses the ratio of Quality_Info row "2"; for any other quality the next
			// line replaces it with that quality's ratio.
			double c = _t * this.configTable.getRecordFrom("Quality_Info", "2").getDouble("basePropRatio");
			if (equip.getCurrentQuality() != 0) {
				c = _t * this.configTable.getRecordFrom("Quality_Info", Integer.toString(equip.getCurrentQuality())).getDouble("basePropRatio");
			}

			double r = c;
			// The bonus is divided by PropValue here and multiplied by it again below, so it adds
			// about baseValue × ratio to the score; for value 100, a quality ratio of 1.5 and
			// PropValue 4, the base part alone adds 600.
			if (baseValue > 0 && equip.getStrengthLevel() > 0) {
				r += baseValue * base.getDouble("ratio") / data.getInt(Integer.toString(id));
			}

			int f = ((int[]) this.attributeWeights.get(clazz))[id - 1];
			// The cast applies after adding s, so each step truncates the running total toward
			// zero.
			s = (int) (r * data.getInt(Integer.toString(id)) * getDirectionFactor(0, f) + s);
		}
		// Quality entries add their value times PropValue for weights that count, with no ratio
		// applied.
		if (equip.getQualityProps() != null) {
			int w = 0;
			for (QualityEntry entry : equip.getQualityProps()) {
				int f = ((int[]) this.attributeWeights.get(clazz))[entry.getId() - 1];
				int value = data.getInt(Integer.toString(entry.getId()));
				int v = entry.getValue() * value;
				w += getDirectionFactor(0, f) * v;
			}
			s = s + (int) w;
		}
		int index = 0;
		int max = 0;
		String slot = template2.getString("slot");
		DataObject slotInfo = this.configTable.getRecordFrom("GearSlotInfo", slot);
		// Every class with weights also has an elementIds entry, so after initTables this unboxing
		// finds a value.
		int _t = (Integer) elementIds.get(clazz);
		// Each of the four runestone slots follows GearSlotInfo, then the runestone value table,
		// then the runestone table, then its property list.
		for (int i = 1; i <= 4; i++) {
			int l = equip.getRunestoneLevel(i);
			slot = slotInfo.getString("runestoneDict" + i);
			DataObject _tDataObject = GearManager.getInstance().runestoneValueTable.getRecord(slot);
			// The class's elementIds value is used directly as the contents index.
			slot = _tDataObject.getArray("contents").getObject(_t).getString("value");// 确定具体符文Id
			_tDataObject = GearManager.getInstance().runestoneTable.getRecord(slot);
			if (_tDataObject != null) {
				DataObject plist = GearManager.getInstance().propertyListTable.getRecord(_tDataObject.getString("propertyListDictId"));
				max = plist.getArray("contents").size() - 1;
				// A runestone level above the list's last index is clamped to it, so level 10 on a
				// six-entry list reads entry 5.
				l = max > l ? l : max;
				index = plist.getArray("contents").getObject(l).getInt("value");
				index *= data.getInt(_tDataObject.getString("propertyId"));
				s += getDirectionFactor(0, ((int[]) this.attributeWeights.get(clazz))[_tDataObject.getInt("propertyId") - 1]) * index;
			}
		}

		return (float) Math.floor(s);
	}

	/**
	 * 强化消耗数量
	 */
	public final int getGearCostAmount(int quality, int ilv) {
		int ret = 0;
		for (int i = 0; i < 15; i++) {
			try {
				DataObject costInfo = this.configTable.getRecordFrom("Gear_Cost", Integer.toString(i));
				int levelMin = costInfo.getInt("levelMin");
				int levelMax = costInfo.getInt("levelMax");
				if (ilv < levelMin || ilv > levelMax) {
					continue;
				}
				JsonArray arr = costInfo.getArray("quality");
				for (int j = 0, len = arr.size(); j < len; ++j) {
					DataObject q = arr.getObject(j);
					if (q.getInt("quality") == quality) {
						ret = q.getInt("itemAmount");
						i = 15;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return ret;
	}

	/**
	 * 保护装备或者吞噬装备成功率
	 * 
	 * @param iid
	 *            装备ID
	 * @param quality
	 *            碎片品质
	 * @param type
	 *            1表示吞噬，其它表示保护
	 * @return 成功率，最大为100
	 */
	public final int getSoulSuccessRate(int iid, int type, int quality) {
		// The rate is baseSuccessRate × 100, times a quality multiplier for qualities 1 to 6,
		// rounded up, then tripled for protection and left as is for devouring, and capped at 100;
		// baseSuccessRate 0.25 at quality 3 gives 75 for protection and 25 for devouring.
		int _t = 3;
		double rate = 0;
		int[] qs = { 5, 4, 1, 1, 1, 1 };
		if (type == 1) {
			_t = 1;
		}
		try {
			// A missing Soul_Cost row leaves the rate at 0.
			DataObject cost = this.configTable.getRecordFrom("Soul_Cost", Integer.toString(iid));
			if (cost != null) {
				rate = cost.getDouble("baseSuccessRate") * 100;
				if (quality > 0 && quality <= qs.length) {
					rate *= qs[quality - 1];
				}
				rate = Math.ceil(rate);
				rate *= _t;
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return (int) (rate > 100 ? 100 : rate);
	}

	/**
	 * G × 固定属性 × 2 × 碎片品质属性 × 固定属性加权
	 */
	public final int calcBaseValue(int ownerLevel, int gearType, int gearLevel, int quality) {
		// Both gear level and quality must be positive or the result is 0; any exception, such as
		// a missing row, also gives 0.
		if (gearLevel <= 0) {
			return 0;
		}
		if (quality <= 0) {
			return 0;
		}
		try {
			DataObject value = this.configTable.getRecordFrom("GearValue", "GearValue");
			double ratio = this.configTable.getRecordFrom("Quality_Info", Integer.toString(quality)).getDouble("basePropRatio");
			double soulRate = this.configTable.getRecordFrom("Soul_Cost", Integer.toString(gearLevel)).getDouble("fixRatio");
			int fixValue = value.getInt(Integer.toString(gearType));
			double p = 2f;
			// The power term uses ownerLevel + 1, so owner level 0 gives g = 250; owner level 3
			// gives 150 + 55.5 + 50 = 255.5, and with fixValue 10 and both ratios 1 the result is
			// round(255.5 × 10 × 2) = 5110.
			double g = 150 + 18.5 * ownerLevel + 100 * Math.pow(ownerLevel + 1, -0.5);
			double q = ratio;
			int a = (int) Math.round(g * fixValue * p * q * soulRate);
			return a;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取魂卡消耗数量
	 */
	public final int getSoulCostAmount(int soulCostId, String slot, int qflv, int tflv) {
		// Multipliers are indexed by the clamped tflv, 1 to 6; the value at index 0 is never read
		// because tflv of 0 or less becomes 1.
		int[] level = { 0, 1, 1, 1, 4, 12, 24 };
		tflv = tflv <= 0 ? 1 : tflv;
		if (tflv > level.length - 1) {
			tflv = level.length - 1;
		}
		try {
			DataObject data = this.configTable.getRecordFrom("Soul_Cost", Integer.toString(soulCostId));
			if (data != null) {
				JsonArray amounts = data.getArray("itemAmount");
				if (amounts != null) {
					for (int idx = 0, len = amounts.size(); idx < len; ++idx) {
						data = amounts.getObject(idx);
						if (data != null) {
							String s = data.getString("slot");
							if (slot.equals(s)) {
								// Uses the first itemAmount entry whose slot matches; amount 2,
								// qflv 3 and tflv 5 give 2 × 3 × 12 = 72, and tflv 9 is clamped to
								// 6 and uses 24.
								return data.getInt("amount") * (qflv * level[tflv]);
							}
						}
					}
				}
			}
		} catch (DataException e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	/**
	 * 计算属性评分
	 */
	public final int getPropertyScore(PropertyBag bag) {
		// Direction 1 counts only positively weighted properties.
		return calcPropertyScore(bag, 1);
	}

	/**
	 * 计算词条评分
	 */
	public final int calcCombinedScore(QualityEntry[] entries, DataObject template, String m) {
		// Same weighting as calcPropertyScore but over quality entries and without the division by
		// 50; an exception such as an id outside 1 to 43 is caught and the partial sum is
		// returned.
		int s = 0;
		if (entries == null || template == null) {
			return 0;
		}
		String clazz = (String) template.get("class");
		if (GameUtils.isEmptyString(clazz) && m != null) {
			clazz = m;
		}
		if (!this.attributeWeights.containsKey(clazz)) {
			return 0;
		}
		try {
			DataObject data = this.configTable.getRecordFrom("PropValue", "PropValue");
			for (QualityEntry entry : entries) {
				int f = ((int[]) this.attributeWeights.get(clazz))[entry.getId() - 1];
				int value = data.getInt(Integer.toString(entry.getId()));
				int v = entry.getValue() * value;
				s += getDirectionFactor(0, f) * v;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 获取VIP数据表信息
	 */
	public final DataObject getVipInfo(int lv) {
		// Levels 0 to 12 inclusive are accepted; any other level is logged and gives null.
		if (lv < 0 || lv > 12) {
			AppLog.error(this, "获取VIP模板信息错误，VIP等级必须是0-12范围内，您请求的LV = " + lv);
			return null;
		}
		return configTable.getRecordFrom("VIPInfo", String.valueOf(lv));
	}

	/**
	 * 获取装备数据表信息
	 */
	public final DataObject getGear(String id) {
		// This and the similar lookups below return null for a null or empty id without touching
		// the catalog.
		return Utils.isNullOrEmpty(id) ? null : this.gearTable.getRecord(id);
	}

	/**
	 * 获取任务模板信息，模板文件按 status / 10 分开加载并缓存
	 */
	public final DataObject getQuestTemplate(String id, int status) {
		if (Utils.isNullOrEmpty(id)) {
			return null;
		}
		// Integer division groups statuses by tens, so status 27 loads "template/quests2.ddf" and
		// status 5 loads quests0.
		String key = "template/quests" + status / 10 + ".ddf";
		TemplateCatalog t = (TemplateCatalog) this.questTemplateCache.get(key);
		if (t == null) {
			AppLog.info(this, "开始加载" + key + "模板");
			// The first request for a file loads it synchronously and caches it, so later requests
			// with the same key reuse that catalog.
			t = new TemplateCatalog(key);
			t.load();
			this.questTemplateCache.put(key, t);
			AppLog.info(this, "加载" + key + "模板完成！");
		}
		return t != null ? t.getRecord(id) : null;
	}

	/**
	 * 获取错误描述信息
	 * 
	 * @param values
	 *            需要替换的参数值
	 */
	public final String getErrorMessage(int errorId, DataObject values) {
		// Runs on every call before any lookup, even when no error table is set.
		Strings.setLoading(false);

		if (this.errorInfoTable != null) {
			try {
				// A missing record gives "no error info"; an empty error text is returned as it
				// is.
				DataObject _tDataObject = this.errorInfoTable.getRecord(Integer.toString(errorId));
				if (_tDataObject == null) {
					return "no error info";
				}
				String s = _tDataObject.getString("error");
				if (Utils.isNullOrEmpty(s)) {
					return s;
				}
				if (values == null) {
					return s;
				}
				try {
					// Each key of values is replaced literally by its value throughout the text,
					// in the iterator's order; a failure part way through returns the text as
					// replaced so far.
					Iterator it = values.keys();
					while (it.hasNext()) {
						String rep = (String) it.next();
						String rep2 = values.getString(rep);
						s = s.replace(rep, rep2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return s;
			} catch (Exception e) {
				AppLog.logException(this, "处理errorId=" + errorId + "错误", e);
			}
		}
		return "no error info";
	}

	/**
	 * 获取信物属性描述
	 */
	public final String getAttrDescription(int id, String memoryItemId) {
		// Builds lines of "property name: +value" joined with "<br/>", using the Property sheet to
		// name each attribute id; a null memoryItemId gives "", and no matching attributes give an
		// empty string.
		if (memoryItemId != null) {
			StringBuffer sb = new StringBuffer();
			String _t = null;
			DataObject _tDataObject = null;
			JsonArray arr = findMarriageAttrs(id, memoryItemId);
			DataObject propertyData = this.configTable.getRecordFrom("Property", "Property");
			if (arr != null) {
				try {
					for (int i = 0; i < arr.size(); i++) {
						_tDataObject = arr.getObject(i);
						if (_tDataObject != null) {
							_t = propertyData.getString(Integer.toString(_tDataObject.getInt("id")));
							int v = _tDataObject.getInt("value");
							sb.append(_t).append(": +").append(v);
							if (i < arr.size() - 1) {
								sb.append("<br/>");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
		return "";
	}

	public final void setGearTable(TemplateCatalog gearTable) {
		this.gearTable = gearTable;
	}

	/**
	 * Scores only the quality entries, like the quality part of calcEquipScore; a missing class or
	 * no quality entries gives 0.
	 */
	public final int calcSpecialScore(EquipmentItem equip, DataObject template, String m) throws DataException {
		int s = 0;
		if (equip == null || template == null) {
			return 0;
		}
		String clazz = (String) template.get("class");
		if (GameUtils.isEmptyString(clazz) && m != null) {
			clazz = m;
		}
		if (!this.attributeWeights.containsKey(clazz)) {
			return 0;
		}
		if (equip.getQualityProps() != null) {
			DataObject propValue = this.configTable.getRecordFrom("PropValue", "PropValue");
			QualityEntry[] entries = equip.getQualityProps();
			int w = 0;
			for (QualityEntry entry : entries) {
				int f = ((int[]) this.attributeWeights.get(clazz))[entry.getId() - 1];
				int value = propValue.getInt(Integer.toString(entry.getId()));
				int v = entry.getValue() * value;
				w += getDirectionFactor(0, f) * v;
			}
			s += (int) w;
		}
		return s;
	}

	/**
	 * 计算属性评分
	 */
	public final int getPropertyScoreDelta(PropertyBag bag) {
		// Direction -1 counts negatively weighted properties and those weighted 2.
		return calcPropertyScore(bag, -1);
	}

	public final DataObject getGearCost(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.gearCostTable.getRecord(id);

	}

	/**
	 * 取心情描述
	 */
	public final String getFeelingValue(int level) {
		// Returns the feeling of the first levelDict entry whose level matches, as text; no match
		// or a failed read gives "--".
		DataObject data = null;
		try {
			data = this.configTable.getRecordFrom("Config_Feeling", "Config_Feeling");
			JsonArray llvl = data.getArray("levelDict");
			if (llvl != null) {
				for (int i = 0; i < llvl.size(); i++) {
					data = llvl.getObject(i);
					if (data != null) {
						if (data.getInt("level") == level) {
							return Integer.toString(data.getInt("feeling"));
						}
					}
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return "--";
	}

	public final String getRunestoneLevelValue(String slot, int level) {
		String dictId = getRunestoneDictId(slot, level);
		String valueId = null;
		if (!GameUtils.isEmptyString(dictId)) {
			// The logged-in character's class index selects the contents entry, whose value is a
			// runestone id; a failed read gives null.
			int classIndex = LoginController.getInstance().getClassIndex();
			DataObject _tDataObject = null;
			try {
				_tDataObject = GearManager.getInstance().runestoneValueTable.getRecord(dictId);
				valueId = _tDataObject.getArray("contents").getObject(classIndex).getString("value");
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		return valueId;
	}

	public final void setGearCostTable(TemplateCatalog gearCostTable) {
		this.gearCostTable = gearCostTable;
	}

	public final TemplateCatalog getGearTable() {
		return gearTable;
	}

	public final TemplateCatalog getGearCostTable() {
		return gearCostTable;
	}

	public final DataObject getGearValue(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.gearValueTable.getRecord(id);
	}

	public final void setGearValueTable(TemplateCatalog gearValueTable) {
		this.gearValueTable = gearValueTable;
	}

	public final TemplateCatalog getGearValueTable() {
		return gearValueTable;
	}

	public final DataObject getGearSlot(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.gearSlotTable.getRecord(id);
	}

	public final void setGearSlotTable(TemplateCatalog gearSlotTable) {
		this.gearSlotTable = gearSlotTable;
	}

	public final TemplateCatalog getGearSlotTable() {
		return gearSlotTable;
	}

	public final DataObject getGearCreator(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.gearCreatorTable.getRecord(id);
	}

	public final void setGearCreatorTable(TemplateCatalog gearCreatorTable) {
		this.gearCreatorTable = gearCreatorTable;
	}

	public final TemplateCatalog getGearCreatorTable() {
		return gearCreatorTable;
	}

	public final DataObject getGearSource(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.gearSourceTable.getRecord(id);
	}

	/**
	 * For a gearcreator record, the icon of its source item from the skill spell table is used
	 * instead, recursively while the source is itself a gearcreator; otherwise the record's own
	 * icon is returned, and a failure gives null.
	 */
	public final String resolveIcon(DataObject data) {
		String s = null;
		if (data != null) {
			try {
				if ("gearcreator".equals(data.getString("type"))) {
					DataObject creator = data.getObject("gearCreatorTemplate");
					if (creator != null) {
						String sourceItemId = creator.getString("sourceItemId");
						if (!Utils.isNullOrEmpty(sourceItemId)) {
							return resolveIcon(this.skillSpellTable.getRecord(sourceItemId));
						}
					}
				}
				s = data.getString("icon");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public final void setItemTable(TemplateCatalog itemTable) {
		this.itemTable = itemTable;
	}

	public final DataObject getSkill(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.skillTable.getRecord(id);
	}

	public final TemplateCatalog getItemTable() {
		return itemTable;
	}

	public final void setGearSourceTable(TemplateCatalog gearSourceTable) {
		this.gearSourceTable = gearSourceTable;
	}

	public final DataObject getSkillEffect(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.skillEffectTable.getRecord(id);
	}

	public final TemplateCatalog getGearSourceTable() {
		return gearSourceTable;
	}

	public final void setSkillTable(TemplateCatalog skillTable) {
		this.skillTable = skillTable;
	}

	public final TemplateCatalog getSkillTable() {
		return skillTable;
	}

	public final DataObject getSkillLevel(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.skillLevelTable.getRecord(id);
	}

	public final void setSkillEffectTable(TemplateCatalog skillEffectTable) {
		this.skillEffectTable = skillEffectTable;
	}

	public final TemplateCatalog getSkillEffectTable() {
		return skillEffectTable;
	}

	public final DataObject getBuff(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.buffTable.getRecord(id);
	}

	public final void setSkillLevelTable(TemplateCatalog skillLevelTable) {
		this.skillLevelTable = skillLevelTable;
	}

	public final TemplateCatalog getSkillLevelTable() {
		return skillLevelTable;
	}

	public final DataObject getPet(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.petTable.getRecord(id);
	}

	public final void setBuffTable(TemplateCatalog buffTable) {
		this.buffTable = buffTable;
	}

	public final TemplateCatalog getBuffTable() {
		return buffTable;
	}

	public final DataObject getMount(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.mountTable.getRecord(id);
	}

	public final void setPetTable(TemplateCatalog petTable) {
		this.petTable = petTable;
	}

	public final TemplateCatalog getPetTable() {
		return petTable;
	}

	public final DataObject getVehicle(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.vehicleTable.getRecord(id);
	}

	public final void setMountTable(TemplateCatalog mountTable) {
		this.mountTable = mountTable;
	}

	public final TemplateCatalog getMountTable() {
		return mountTable;
	}

	public final DataObject getSeal(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.sealTable.getRecord(id);
	}

	public final void setVehicleTable(TemplateCatalog vehicleTable) {
		this.vehicleTable = vehicleTable;
	}

	public final TemplateCatalog getVehicleTable() {
		return vehicleTable;
	}

	public final DataObject getEquip(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.equipTable.getRecord(id);
	}

	public final void setSealTable(TemplateCatalog sealTable) {
		this.sealTable = sealTable;
	}

	public final TemplateCatalog getSealTable() {
		return sealTable;
	}

	public final DataObject getTitle(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.titleTable.getRecord(id);
	}

	public final void setEquipTable(TemplateCatalog equipTable) {
		this.equipTable = equipTable;
	}

	public final TemplateCatalog getEquipTable() {
		return equipTable;
	}

	public final DataObject getMedal(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.medalTable.getRecord(id);
	}

	public final void setTitleTable(TemplateCatalog titleTable) {
		this.titleTable = titleTable;
	}

	public final TemplateCatalog getTitleTable() {
		return titleTable;
	}

	public final DataObject getRunestone(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.runestoneTable.getRecord(id);
	}

	public final void setTrainingTable(TemplateCatalog trainingTable) {
		this.trainingTable = trainingTable;
	}

	public final TemplateCatalog getTrainingTable() {
		return trainingTable;
	}

	public final DataObject getRunestoneValue(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.runestoneValueTable.getRecord(id);
	}

	public final void setMedalTable(TemplateCatalog medalTable) {
		this.medalTable = medalTable;
	}

	public final TemplateCatalog getMedalTable() {
		return medalTable;
	}

	public final DataObject getPropertyList(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.propertyListTable.getRecord(id);
	}

	public final void setBondTable(TemplateCatalog bondTable) {
		this.bondTable = bondTable;
	}

	public final TemplateCatalog getBondTable() {
		return bondTable;
	}

	public final DataObject getService(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.serviceTable.getRecord(id);
	}

	public final void setRunestoneTable(TemplateCatalog runestoneTable) {
		this.runestoneTable = runestoneTable;
	}

	public final TemplateCatalog getRunestoneTable() {
		return runestoneTable;
	}

	/**
	 * Reads the Quality_Info sheet of configTable rather than a separate catalog.
	 */
	public final DataObject getQualityInfo(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.configTable.getRecordFrom("Quality_Info", id);
	}

	public final void setRunestoneValueTable(TemplateCatalog runestoneValueTable) {
		this.runestoneValueTable = runestoneValueTable;
	}

	public final TemplateCatalog getRunestoneValueTable() {
		return runestoneValueTable;
	}

	public final void setPropertyListTable(TemplateCatalog propertyListTable) {
		this.propertyListTable = propertyListTable;
	}

	public final TemplateCatalog getPropertyListTable() {
		return propertyListTable;
	}

	public final void setServiceTable(TemplateCatalog serviceTable) {
		this.serviceTable = serviceTable;
	}

	public final TemplateCatalog getServiceTable() {
		return serviceTable;
	}

	public final void setVehicleGradeTable(TemplateCatalog vehicleGradeTable) {
		this.vehicleGradeTable = vehicleGradeTable;
	}

	public final TemplateCatalog getVehicleGradeTable() {
		return vehicleGradeTable;
	}

	public final DataObject getVehicleGrade(String id) {
		return Utils.isNullOrEmpty(id) ? null : this.configTable.getRecordFrom("Vehicle_Grade", id);
	}

	public final void setFashionTable(TemplateCatalog fashionTable) {
		this.fashionTable = fashionTable;
	}

	/**
	 * Only creates the empty maps; catalogs stay null until their setters run, and initTables must
	 * fill the maps before scoring.
	 */
	public GearManager() {
		this.attributeWeights = new HashMap();
		this.questTemplateCache = new Hashtable();
	}
}
