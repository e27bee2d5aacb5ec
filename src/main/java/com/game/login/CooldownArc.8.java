package com.game.login;

import com.badlogic.gdx.graphics.Color;
import com.game.core.PacketHandler;
import com.game.item.BagItem;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.data.JsonArray;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.Engine;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import java.util.Enumeration;
import java.util.Hashtable;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {

	// Slot ids; the first entry is the id of slot 0
	public static final int[] slotIds = new int[80];

	private Hashtable itemsById = new Hashtable<>();

	private int skillTab;

	private String currentName;

	private boolean[] active;
	private long[] durations;
	private long[] slotDeadlines;

	private int radius;

	private long deadline;

	private Color defaultColor;

	private Color arcColor;

	public final void applyNameList(DataObject json) {
		Widget jsScene = Engine.findScene("cname");
		if(jsScene == null) {
			jsScene = Engine.showScreen("cname", null);
		}
		currentName = null;
		EditField newnameInput = (EditField) jsScene.findByName("newname");
		if(newnameInput != null) {
			newnameInput.setText("");
		}
		try {
			if(json != null) {
				FlowContainer oldlt = (FlowContainer) jsScene.findByName("oldlt");
				if(oldlt != null) {
					JsonArray nameArray = json.getArray("nameList");
					if(nameArray != null) {
						for (int i = 0; i < nameArray.size(); i++) {
							String name = nameArray.getString(i);
							if(name != null) {
								Option option = (Option) oldlt.addEmptyChild();
								option.setCaption("oldname("+name+")");
								option.setText(name);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void refreshDeadlines(DataObject json, long serverTime) {
		Enumeration itemIds = itemsById.keys();
		long baseTime = System.currentTimeMillis();
		String firstItemId = null;
		deadline = 0;
		while (itemIds.hasMoreElements()) {
			String itemId = (String) itemIds.nextElement();
			BagItem item = (BagItem) itemsById.get(itemId);
			if(item != null) {
				int slotIndex = item.getSlotIndex();
				if(slotIndex > 0) {
					String code = item.getItemId();
					try {
						long millis = json.getLong(code);
						if(millis > 0) {
							active[slotIndex - 1] = true;
							durations[slotIndex - 1] = millis - serverTime;
							slotDeadlines[slotIndex - 1] = baseTime;
							if(deadline == 0) {
								deadline = (baseTime + millis) - serverTime;
							}
							firstItemId = itemId;
						}
					} catch (DataException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(firstItemId != null) {
			if(!isItemFlagged(firstItemId)) {
				deadline = 0;
			} else {
				SpellBar.getInstance().startCooldown(firstItemId, baseTime, deadline);
			}
		}
	}

	public final void drawArc(ClippedBatch batch, int itemId) {
		if(Engine.findScene("jsui") != null) {
			int slotIndex = itemId - slotIds[0];
			if(active[slotIndex]) {
				radius = Engine.getInstance().getInitialWidth() < 1100 ? 60 : 80;
				long now = System.currentTimeMillis();
				long remaining = (slotDeadlines[slotIndex] + durations[slotIndex]) - now;
				if(remaining >= 0) {
					defaultColor = batch.getColor();
					batch.setColor(arcColor);
					// Arc angle shrinks with the remaining share of the cooldown
					int angle = (int) ((remaining * 360) / durations[slotIndex]);
					batch.fillArcAtOrigin(radius, radius, 0, angle);
					batch.setColor(defaultColor);
				} else {
					active[slotIndex] = false;
				}
			}
		}
	}
}
