package com.game.core.actor.data;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;

import java.util.Vector;

/**
 * The objects of the current map (MapScene.mapData): teleports, NPCs, monster
 * groups and collection points (DataObjects of the map's template) and the PvP
 * kind of its area.
 */
public final class MapData {
	public Vector teleports = new Vector();
	public Vector npcs = new Vector();
	public Vector monsters = new Vector();
	public Vector collects = new Vector();
	public Area area = new Area(0);

	/** The kind of a map area: 0 safe (no PvP), 1 PvP by consent, 2 free PvP. */
	public static final class Area {
		private final int type;

		public Area(int type) {
			this.type = type;
		}

		public final int getType() {
			return this.type;
		}
	}

	/**
	 * Reads a map template: arrays "teleports", "npcs", "monsters", "collects"
	 * (a missing one stays empty) and the int "areaType" (0 when missing).
	 */
	public MapData(DataObject template) throws DataException {
		if (template == null) {
			return;
		}
		fill(this.teleports, template, "teleports");
		fill(this.npcs, template, "npcs");
		fill(this.monsters, template, "monsters");
		fill(this.collects, template, "collects");
		if (template.has("areaType")) {
			this.area = new Area(template.getInt("areaType"));
		}
	}

	private static void fill(Vector list, DataObject template, String key) throws DataException {
		if (!template.has(key)) {
			return;
		}
		JsonArray array = template.getArray(key);
		for (int i = 0; array != null && i < array.size(); i++) {
			list.addElement(array.getObject(i));
		}
	}
}
