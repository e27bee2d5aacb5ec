/*
 * Holds an entity's properties in a PropertyBag, turns server DataObjects into those properties,
 * and resolves display values for UI bindings by key. init fills the bag silently through
 * loadInto. loadFrom merges later updates through the setProperty overloads, each of which stores
 * a value and then calls notifyChanged, so subclasses can hook derived keys. JSON arrays become
 * ArrayLists via toList, and nested objects become child GameEntity instances built by the same
 * loaders. resolveValue computes synthetic keys such as icon paths and hp ratios and otherwise
 * returns the stored value, and create picks the concrete subclass from the name before init runs.
 */
package com.game.base;

import com.game.actor.PlayerStats;
import com.game.actor.VehicleStats;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.collect.PropertyBag;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Entity whose properties are kept in a PropertyBag and filled from server data objects.
 */
public class GameEntity extends ViewNode implements PacketHandler {
	public static Hashtable registry = new Hashtable();
	protected String groupKey;
	protected boolean initialized = false;
	protected PropertyBag data = new PropertyBag();
	public GameEntity() {
		this.initialized = true;
	}
	/**
	 * Picks a role icon by class and gender. idx1 selects the class and idx2 the gender, so the
	 * array index is idx1 * 2 + idx2; for example "yaochi" and "female" give 1 * 2 + 1 = 3.
	 * Unknown classes and genders keep index 0, and showLevel chooses roleIcons over
	 * plainRoleIcons.
	 */
	public static String getIconPath(String className, String gender, boolean showLevel) {
		int idx1 = 0;
		int idx2 = 0;
		if ("jiuzhou".equals(className)) {
			idx1 = 0;
		} else if ("yaochi".equals(className)) {
			idx1 = 1;
		} else {

			
		}
		
		if ("female".equals(gender)) {
			idx2 = 1;
		} else if ("male".equals(gender)) {
			idx2 = 0;
		}
		
		if (showLevel) {
			return roleIcons[idx1 * 2 + idx2];
		} else {
			return plainRoleIcons[idx1 * 2 + idx2];
		}
	}
	/**
	 * Maps the group name to a subclass. For "otherp" and "otherphv", init loads into whatever
	 * getInstance returns, adding to its existing bag rather than building a new entity.
	 */
	public static GameEntity create(DataObject data, String name) {
		GameEntity entity = null;
		if ("itemTemplate".equals(name)) {
			entity = new ItemTemplate();
		} else if ("team".equals(name)) {
			entity = new TeamEntity();
		} else if ("otherp".equals(name)) {
			entity = PlayerStats.getInstance();
		} else if ("otherphv".equals(name)) {
			entity = VehicleStats.getInstance();
		} else {
			entity = new GameEntity();
		}
		entity.init(data, name);
		return entity;
	}
	public int getLevel() {
		return getInt2("level");
	}
	@Override
	public Object resolveValue(String key) {
		Object result = null;
		do {
			if ("icon".equals(key)) {
				String path = getText("icon");
				if (Utils.isNullOrEmpty(path))
					break;
				// Appends a comma and UiLoader.resourcePath to the stored path; an empty or
				// missing icon leaves the result null.
				path += (',' + UiLoader.resourcePath);
				result = path;
			} else if ("icontag".equals(key)) {
				String s = getText("gameId");
				int gid = 0;
				// A missing or non-numeric gameId leaves gid at 0, which selects the plain icon
				// set.
				try {
					gid = Integer.parseInt(s);
				} catch (Exception e) {
					// ignore
				}
				boolean showLevel = (gid > 0);
				String path1 = getIconPath(getText("class"), getText("gender"), showLevel);
				path1 += (',' + UiLoader.resourcePath);
				result = path1;
			} else if ("icontag1".equals(key)) {
				// Uses the same class and gender index as getIconPath, but always from roleIcons
				// with "_big" appended; for example "jiuzhou" and "male" use index 0.
				String className = getText("class");
				String gender = getText("gender");
				int idx1 = 0;
				int idx2 = 0;
				if ("jiuzhou".equals(className)) {
					idx1 = 0;
				} else if ("yaochi".equals(className)) {
					idx1 = 1;
				} else {
	
					
				}
				if ("female".equals(gender)) {
					idx2 = 1;
				} else if ("male".equals(gender)) {
					idx2 = 0;
				}
				String path1 = roleIcons[idx1 * 2 + idx2];
				path1 += "_big";
				path1 += (',' + UiLoader.resourcePath);
				result = path1;
			} else if ("cbhp".equals(key)) {
				// getIntOrDefault returns -1 when a key is absent or not numeric, and that is
				// shown as "?"; hp 40 with no hpMax gives "40/?".
				int hp = this.getIntOrDefault("hp");
				int hpMax = this.getIntOrDefault("hpMax");
				result = "" + (hp == -1? "?" : hp + "") + '/' + (hpMax == -1? "?" : hpMax + "");
			} else if ("teamNum".equals(key)) {
				// A stored "3" is shown as "3/5".
				result = getText(key) + "/5";
			} else if ("familyName".equals(key)) {
				String name = getText(key);
				if (Utils.isNullOrEmpty(name)) {
					result = Strings.get("STR_NONE");
					break;
				}
				result = name;
			} else if ("dislv".equals(key)) {
				result = getInt2("minLevel") + "~" + getInt2("maxLevel");
			} else if ("time".equals(key)) {
				int finishedTime = getInt2("finishedTime");
				result = GameUtils.formatTime(finishedTime);
			} else {
				// Empty strings display as STR_NONE, except for "name"; null and non-string values
				// pass through unchanged.
				result = getRaw(key);
				if (result instanceof String && "".equals(result)) {
					if (!"name".equals(key)) {
						result = Strings.get("STR_NONE");
					}
				}
			}
		} while (false);
		return result;
	}
	/**
	 * Converts each array element. Null entries are skipped, objects become GameEntity children
	 * filled by loadInto, nested arrays recurse, and Integer, Long and Boolean values are kept.
	 * Doubles are truncated to int, so 2.7 becomes 2, and any other element type is dropped. A
	 * DataException on one element is printed and the loop moves on.
	 */
	protected ArrayList toList(JsonArray data) {
		ArrayList list = new ArrayList();
		if (data != null) {
			for (int i = 0; i < data.size(); i ++) {
				try {
					if (data.isNull(i))
						continue;
					Object value = data.get(i);
					if (value == null)
						continue;
					if (value instanceof String) {
						list.add((String) value);
					} else if (value instanceof DataObject) {
						GameEntity e = new GameEntity();
						loadInto((DataObject) value, e.data);
						list.add(e);
					} else if (value instanceof JsonArray) {
						list.add(toList((JsonArray) value));
					} else if (value instanceof Integer) {
						int val = (Integer) value;
						list.add(val);
					} else if (value instanceof Long) {
						long val = (Long) value;
						list.add(val);
					} else if (value instanceof Double) {
						double val = (Double) value;
						list.add((int) val);
					} else if (value instanceof Boolean) {
						boolean val = (Boolean) value;
						list.add(val);
					}
				} catch (DataException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	/**
	 * Merges an update into the existing bag key by key, going through setProperty so subclass
	 * overrides and change notifications run. A null value removes the key, and a failure on one
	 * key is logged without stopping the rest.
	 */
	public final void loadFrom(DataObject data) {
		if (data == null) {
			return;
		}
		Iterator it = data.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			try {
				Object value = data.get(key);
				if (value == null) {
					this.remove(key);
					continue;
				}
				if (value instanceof JsonArray) {
					// The list is stored through the final Object overload, so typed setter
					// overrides in subclasses do not run for arrays.
					ArrayList list = toList((JsonArray) value);
					setProperty(key, list);
				} else if (value instanceof DataObject) {
					// An existing child entity is updated in place so its other keys survive. If a
					// value of another type is stored under this key, the cast fails and the catch
					// skips the key.
					GameEntity sub = getSubEntity(key);
					if (sub == null) {
						sub = new GameEntity();
					}
					sub.loadFrom((DataObject) value);
					// Stored straight into the bag and then notified by hand, since the child was
					// already filled by its own loadFrom.
					this.data.put(key, sub);
					this.notifyChanged(key);
				} else if (value instanceof String) {
					setProperty(key, (String) value);
				} else if (value instanceof Integer) {
					setProperty(key, (int) ((Integer) value));
				} else if (value instanceof Long) {
					setProperty(key, (long) ((Long) value));
				} else if (value instanceof Double) {
					setProperty(key, (double) ((Double) value));
				} else if (value instanceof Float) {
					setProperty(key, (float) ((Float) value));
				} else if (value instanceof Short) {
					setProperty(key, (short) ((Short) value));
				} else if (value instanceof Boolean) {
					// GameEntity has no boolean overload, so this goes to the Object overload.
					setProperty(key, Boolean.valueOf((Boolean) value));
				} else {
					setProperty(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}
	/**
	 * Fills the given bag directly, with no setProperty calls and no notifications, which suits
	 * initial loading. Unlike loadFrom, a null value is stored as null rather than removing the
	 * key, and nested objects always become new GameEntity children. Types outside the listed
	 * ones, such as Float and Short, are ignored. data must not be null, since keys() is called on
	 * it at once.
	 */
	public final void loadInto(DataObject data, PropertyBag entity) {
		Iterator iter = data.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			try {
				Object _val = data.get(key);
				if (_val == null) {
					entity.put(key, null);
				} else if (_val instanceof Boolean) {
					entity.put(key, new Boolean((Boolean) _val));
				} else if (_val instanceof Integer) {
					entity.setInt(key, (Integer) _val);
				} else if (_val instanceof Long) {
					entity.setLong(key, (Long) _val);
				} else if (_val instanceof Double) {
					entity.setDouble(key, (Double) _val);
				} else if (_val instanceof String) {
					entity.setString(key, (String) _val);
				} else if (_val instanceof JsonArray) {
					entity.put(key, toList((JsonArray) _val));
				} else if (_val instanceof DataObject) {
					GameEntity e = new GameEntity();
					loadInto((DataObject) _val, e.data);
					entity.put(key, e);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * gId is null here, so groupKey is set to name. The bag is then filled through loadInto, so no
	 * change notifications fire.
	 */
	public final void init(DataObject data, String name) {
		String gId = null;
		if (!Utils.isNullOrEmpty(gId)) {
			this.groupKey = name + "-" + gId;
		} else {
			this.groupKey = name;
		}
		loadInto(data, this.data);
	}
	/**
	 * Each typed overload stores the value and then calls notifyChanged for the key; subclasses
	 * override these to refresh derived keys afterwards. Float and short values are stored as
	 * boxed objects through put.
	 */
	public void setProperty(String key, double value) {
		data.setDouble(key, value);
		this.notifyChanged(key);
	}
	public void setProperty(String key, float value) {
		data.put(key, new Float(value));
		this.notifyChanged(key);
	}
	public void setProperty(String key, int value) {
		data.setInt(key, value);
		this.notifyChanged(key);
	}
	public void setProperty(String key, long value) {
		data.setLong(key, value);
		this.notifyChanged(key);
	}
	/**
	 * This overload is final, so subclasses cannot hook it. loadFrom uses it for lists and
	 * booleans, and TeamEntity uses it for member field updates.
	 */
	public final void setProperty(String key, Object value) {
		data.put(key, value);
		this.notifyChanged(key);
	}
	public void setProperty(String key, String value) {
		data.setString(key, value);
		this.notifyChanged(key);
	}
	public void setProperty(String key, short value) {
		data.put(key, new Short(value));
		this.notifyChanged(key);
	}
	public String getName() {
		return data.getString("name");
	}
	/**
	 * Resolves both keys through resolveValue, so synthetic keys work, and joins them as "a/b";
	 * for example 300 and 1000 give "300/1000". If either side is null the result is null.
	 */
	public final Object combine(String key1, String key2) {
		Object value1 = resolveValue(key1);
		Object value2 = resolveValue(key2);
		if (value1 == null || value2 == null) {
			return null;
		}
		String result = value1 + "/" + value2;
		return result;
	}
	/**
	 * Only a Boolean, or a string that parses as true with case ignored, yields true; absent
	 * values and other types give false.
	 */
	public final boolean getBoolean(String key) {
		Object value = getRaw(key);
		if (value == null) {
			return false;
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		} else {
			return false;
		}
	}
	public final int getInt2(String key) {
		return data.getInt(key);
	}
	/**
	 * Narrows any boxed number to int, so 3.9 becomes 3. Absent or non-numeric values, strings
	 * included, give -1, which the cbhp display treats as unknown.
	 */
	public final int getIntOrDefault(String key) {
		Object value = getRaw(key);
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Long) {
			return ((Long) value).intValue();
		} else if (value instanceof Float) {
			return ((Float) value).intValue();
		} else if (value instanceof Double) {
			return ((Double) value).intValue();
		} else if (value instanceof Byte) {
			return ((Byte) value).intValue();
		} else if (value instanceof Short) {
			return ((Short) value).intValue();
		} else {
			return -1;
		}
	}
	/**
	 * Follows the same rules as getIntOrDefault but widens to long, with -1 for absent or
	 * non-numeric values.
	 */
	public final long getLong(String key) {
		Object value = getRaw(key);
		if (value instanceof Long) {
			return (Long) value;
		} else if (value instanceof Integer) {
			return (long) (int) (Integer) value;
		} else if (value instanceof Float) {
			return (long) (float) (Float) value;
		} else if (value instanceof Double) {
			return (long) (double) (Double) value;
		} else if (value instanceof Byte) {
			return (long) (byte) (Byte) value;
		} else if (value instanceof Short) {
			return (long) (short) (Short) value;
		} else {
			return -1;
		}
	}
	/**
	 * Only Integer, Float and Double are read; Long, Short, Byte and absent values give -1.
	 */
	public final double getDouble(String key) {
		Object value = getRaw(key);
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Float) {
			return (Float) value;
		} else if (value instanceof Double) {
			return (Double) value;
		} else {
			return -1;
		}
	}
	/**
	 * Stores a Byte of 2, which getIntOrDefault reads back as 2, and notifies the key.
	 */
	public final void setDefaultByte(String key) {
		data.put(key, new Byte((byte) 2));
		this.notifyChanged(key);
	}
	public final String getText(String key) {
		return data.getString(key);
	}
	/**
	 * Casts whatever is stored under key: a non-entity value throws ClassCastException, and an
	 * absent key gives null.
	 */
	public final GameEntity getSubEntity(String key) {
		return (GameEntity) data.get(key);
	}
	public final PropertyBag getMap() {
		return data;
	}
	public final ArrayList getList(String key) {
		return (ArrayList) data.get(key);
	}
	/**
	 * Only a stored Long is accepted. An absent key gives -1, and an Integer under the key fails
	 * the cast.
	 */
	public final long getLongValue(String key) {
		Long value = (Long) data.get(key);
		return value == null ? -1 : value;
	}
	public final String getGId() {
		return data.getString("gId");
	}
	public final Object getRaw(String key) {
		return data.get(key);
	}
	public String getType() {
		return data.getString("type");
	}
	public final String getGender() {
		return getText("gender");
	}
	public final void remove(String key) {
		data.remove(key);
	}
	public final String getClassName() {
		return getText("class");
	}
	/**
	 * A role value of 2 marks the leader, matching the checks in TeamEntity.
	 */
	public final boolean isRoleLeader() {
		return getInt2("role") == 2;
	}
}
