/*
 * Holds a team whose "members" array contains PlayerUnit objects, and offers lookups and updates
 * by gId. The toList override is what makes members PlayerUnit: loadInto and loadFrom call toList
 * on this entity, so objects inside arrays loaded into a team become PlayerUnit rather than plain
 * GameEntity. Update methods find the first member whose gId matches and change it in place, and
 * the leader is the member whose role is 2. Every method except getMembers treats a missing member
 * list as empty.
 */
package com.game.base;

import com.game.actor.PlayerUnit;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.Utils;

import java.util.ArrayList;

public final class TeamEntity extends PlayerUnit {
	@Override
	protected final ArrayList toList(JsonArray data) {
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
						PlayerUnit e = new PlayerUnit();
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
	 * Merges the update into the first matching member through loadFrom, so that member's
	 * notifications fire. If no member matches, or gId is empty, nothing happens.
	 */
	public final void updateMember(String gId, DataObject data) {
		if (Utils.isNullOrEmpty(gId) || data == null) {
			return;
		}
		ArrayList list = getMembers();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i ++) {
			PlayerUnit entity = (PlayerUnit) list.get(i);
			if (entity == null) {
				continue;
			}
			if (entity.getGId().equals(gId)) {
				entity.loadFrom(data);
				break;
			}
		}
	}

	/**
	 * value is typed Object, so the final Object overload of setProperty runs and typed setter
	 * overrides do not.
	 */
	public final void updateMemberField(String gId, String key, Object value) {
		if (Utils.isNullOrEmpty(gId) || Utils.isNullOrEmpty(key)) {
			return;
		}
		ArrayList list = getMembers();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i ++) {
			PlayerUnit entity = (PlayerUnit) list.get(i);
			if (entity == null) {
				continue;
			}
			if (entity.getGId().equals(gId)) {
				entity.setProperty(key, value);
				break;
			}
		}
	}

	/**
	 * Returns true only when a member with this gId also has role 2.
	 */
	public final boolean isMemberLeader(String gId) {
		boolean flag = false;
		ArrayList list = getMembers();
		do {
			if (list == null) {
				break;
			}
			for (int i = 0; i < list.size(); i ++) {
				GameEntity entity = (GameEntity) list.get(i);
				if (entity == null) {
					continue;
				}
				if (entity.getGId().equals(gId) && entity.getInt2("role") == 2) { // role 2 is the team leader
					flag = true;
					break;
				}
			}
		} while (false);
		return flag;
	}

	public final boolean hasMember(String gId) {
		boolean flag = false;
		ArrayList list = getMembers();
		do {
			if (list == null) {
				break;
			}
			for (int i = 0; i < list.size(); i ++) {
				GameEntity entity = (GameEntity) list.get(i);
				if (entity == null) {
					continue;
				}
				if (entity.getGId().equals(gId)) {
					flag = true;
					break;
				}
			}
		} while (false);
		return flag;
	}

	public final int getMemberCount() {
		int result = 0;
		ArrayList list = getMembers();
		if (list == null) {
			return result;
		}
		result = list.size();
		return result;
	}

	/**
	 * Returns the first member with role 2, or null when there is no such member or no member
	 * list.
	 */
	public final PlayerUnit getLeader() {
		PlayerUnit entity = null;
		ArrayList list = getMembers();
		if (list == null) {
			return entity;
		}
		for (int i = 0; i < list.size(); i ++) {
			PlayerUnit e = (PlayerUnit) list.get(i);
			if (e == null) {
				continue;
			}
			if (e.getInt2("role") == 2) { // role 2 is the team leader
				entity = e;
				break;
			}
		}
		return entity;
	}

	public final ArrayList getMembers() {
		return (ArrayList) getRaw("members");
	}
}
