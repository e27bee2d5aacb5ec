/*
 * Extends the base inventory item with equipment data: strengthening level, set id, current
 * quality, durability, four runestone levels and quality properties. The runestone helpers sum the
 * levels, read or set one slot, and find the first tier all four share. Estimated value and score
 * come from the gear manager, using the logged-in character's class type.
 */
package com.game.item;

import com.game.core.PacketHandler;
import com.game.config.GearManager;
import com.game.login.CooldownArc;
import com.game.login.LoginController;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;

/**
 * 装备物品定义 最完整的物品描述结构
 */
public final class EquipmentItem extends BagItem
{
	private int strengthLevel; 		// 装备强化等级
	private String gearsetId; 		// 装备套装ID

	private int currentQuality;			// 当前品质
	private int durability; 		// 装备耐久度

	private int runestoneLevel1; 	// 装备符石等级1-4
	private int runestoneLevel2;
	private int runestoneLevel3;
	private int runestoneLevel4;

	private QualityEntry[] qualityProps;	// 装备品质属性

	public EquipmentItem(DataObject item, String ctag) throws DataException {
		// Unlike the base constructor, this one lets a DataException from these reads propagate to
		// the caller.
		super(item, ctag);
	
		strengthLevel = item.getInt("strengthLevel");
		gearsetId = item.getString("gearsetId");

		currentQuality = item.getInt("currentQuality");
		durability = item.getInt("durability");

		runestoneLevel1 = item.getInt("runestoneLevel1");
		runestoneLevel2 = item.getInt("runestoneLevel2");
		runestoneLevel3 = item.getInt("runestoneLevel3");
		runestoneLevel4 = item.getInt("runestoneLevel4");

		JsonArray json_qps = item.getArray("qualityProp");
		// qualityProps stays null when the array is absent or empty, so callers must handle null
		// as well as a filled array.
		if (json_qps != null && json_qps.size() > 0) {
			int i_count = json_qps.size();
			qualityProps = new QualityEntry[i_count];

			for (int i = 0; i < i_count; i++) {
				DataObject q = json_qps.getObject(i);
				int i_quality_id = q.getInt("id");
				int i_quality_worth = q.getInt("worth");
				int i_quality_value = q.getInt("value");
				qualityProps[i] = new QualityEntry(i_quality_id, i_quality_worth, i_quality_value);
			}
		}
	}

	// 四个符石均达到的首个档位，无则为0
	public final int getRunestoneTier() {
		// Tiers are tried in array order, and the first one that all four levels reach wins. With
		// levels 7, 8, 6 and 9, a tier of 10 fails and a tier of 5 is returned.
		for (int i = 0; i < PacketHandler.runestoneTiers.length; i++) {
			int tier = PacketHandler.runestoneTiers[i];
			if (this.runestoneLevel1 >= tier && this.runestoneLevel2 >= tier && this.runestoneLevel3 >= tier
					&& this.runestoneLevel4 >= tier) {
				return tier;
			}
		}

		return 0;
	}

	// 某个槽位上的符石等级
	public final int getRunestoneLevel(int slot) {
		switch (slot) {
			case 1:
				return this.runestoneLevel1;
			case 2:
				return this.runestoneLevel2;
			case 3:
				return this.runestoneLevel3;
		}

		// Any slot other than 1, 2 or 3 falls through to the fourth runestone.
		return this.runestoneLevel4;
	}

	// 设置符石等级
	public final void setRunestoneLevel(int slot, int level) {
		switch (slot) {
			case 1:
				this.runestoneLevel1 = level;
				break;
			case 2:
				this.runestoneLevel2 = level;
				break;
			case 3:
				this.runestoneLevel3 = level;
				break;
			default:
				this.runestoneLevel4 = level;
				break;
		}

		// After every level change, the CooldownArc instance is obtained and its state is reset.
		CooldownArc.getInstance();
		CooldownArc.resetState();
	}

	// 更新装备品质属性
	public final void setQualityProps(QualityEntry[] qps) {
		qualityProps = qps;
	}

	// 计算符石总等级
	public final int getRunestoneTotal() {
		return (runestoneLevel1 + runestoneLevel2 + runestoneLevel3 + runestoneLevel4);
	}

	public final void setStrengthLevel(int strengthLevel) {
		this.strengthLevel = strengthLevel;
	}

	public final int getStrengthLevel() {
		return strengthLevel;
	}
	
	public final QualityEntry[] getQualityProps() {
		return qualityProps;
	}
	
	public final int getCurrentQuality() {
		return currentQuality;
	}
	
	// 取该装备的估价
	public final double getEstimatedValue() {
		// Stays 0.0 when no class type is set or the score calculation throws.
		double dval = 0.0;
		try {
			String roleType = LoginController.getInstance().getClassType();
			if (roleType != null) {
				dval = GearManager.getInstance().calcEquipScore(this, getTemplate(), roleType);
			}
		} catch (DataException dex) {
			dex.printStackTrace();
		}
		
		return dval;
	}
	
	public final int getValueTier() {
		// Buckets the estimate in steps of 50: for example, 149.9 gives 2 and 150 gives 3.
		return (int)Math.floor(getEstimatedValue() / 50);
	}
	
	// 装备品阶（物品模板 gearTemplate.rank）
	public final int getRank() {
		try {
			if (getTemplate() != null) {
				// Returns 0 when there is no template or gearTemplate.rank can't be read.
				return getTemplate().getObject("gearTemplate").getInt("rank");
			}
		} catch (DataException dex) {
			dex.printStackTrace();
		}
		return 0;
	}

	public final int getScore() {
		// Stays 0 when the class type is unknown or calcSpecialScore throws.
		int score_sp = 0;
		try {
			String roleType = LoginController.getInstance().getClassType();
			if (roleType != null) {
				score_sp = GearManager.getInstance().calcSpecialScore(this, getTemplate(), roleType);
			}
		} catch (DataException dex) {
			dex.printStackTrace();
		}

		return score_sp;
	}
}
