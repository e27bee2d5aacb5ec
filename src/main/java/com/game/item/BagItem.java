/*
 * Parses one inventory item from a JSON data object into fields. It also derives some values from
 * the item's template, which it looks up by item id in the gear manager's skill-spell table.
 * Quality, display position, avatar level and use description read from that template or from the
 * optional srcTemplate copied out of the item data. Equipment subclasses extend this parsing with
 * their own fields.
 */
package com.game.item;

import com.game.core.Strings;
import com.game.config.GearManager;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;

/**
 * Base class for everything in the character inventory.
 */
public class BagItem {
	private String tag;		// 物品标记
	private String name; // 物品名称
	private String creator; // 创造者
	private String position; // 物品位置
	private String positionType; // 物品位置类型
	private String className; // 适用职业

	private int smeltPoints; // 熔炼点数
	private int useTimes; // 使用次数
	private int price; // 价格
	private int slotIndex; // 槽位索引
	private int lockStatus; // 锁定状态
	private int stack; // 堆叠数量

	private long lockTime; // 锁定时间
	private long unlockTime; // 解锁时间
	private long deadTime; // 限时物品删除时间
	private long expireDate; // 失效时间
	private long cdDate; // 冷却时间

	private boolean bound; // 是否绑定
	
	private boolean hasSrcTemplate;
	private boolean xmdItem;
	private boolean qhsItem;
	private boolean xlsItem;

	private String itemId; // 物品ID
	private String owner; // 物品所有者
	private String boxId; // 临时箱中的物品所属宝箱（getFromTMPAll 以 boxId 取出）

	private DataObject template; // 物品模型
	private DataObject srcTemplate;

	/**
	 * Basic constructor for generic items.
	 * 
	 * @param item
	 */
	public BagItem(DataObject item, String ctag) {
		// Fields are read in order. A DataException stops at the failing key and is only logged,
		// so that field and every later one keep their defaults.
		try {
			expireDate = item.getLong("expireDate");
			unlockTime = item.getLong("unlockTime");
			lockTime = item.getLong("lockTime");
			lockStatus = item.getInt("lockStatus");
			slotIndex = item.getInt("slotIndex");
			smeltPoints = item.getInt("smeltPoints");
			deadTime = item.getLong("deadTime");
			useTimes = item.getInt("useTimes");

			creator = item.getString("creator");
			itemId = item.getString("itemId");

			// A missing template leaves className null and price 0, because both reads below are
			// guarded.
			template = GearManager.getInstance()
					.getSkillSpellTable().getRecord(itemId);
			if(template != null)
			{
				className = template.getString("class");
			}
			tag = ctag;
			if(template != null)
			{
				price = template.getInt("price");
			}
			position = item.getString("position");
			positionType = item.getString("positionType");
			stack = item.getInt("stack");
			cdDate = item.getInt("cdDate");
			bound = item.getBoolean("bound");
			owner = item.getString("owner");
			boxId = (String) item.get("boxId");
			name = item.getString("name");
			srcTemplate = item.getObject("srcTemplate");
			// True exactly when the item data carried a srcTemplate object.
			hasSrcTemplate = false;
			if(srcTemplate != null){
				hasSrcTemplate = true;
			}
			
			// The name is tested against three localized strings in order, and only the first
			// match sets its flag, so at most one of xmd, qhs and xls is true.
			if(name != null){
				if(name.contains(Strings.get("STR_XMD"))){
					xmdItem = true;
				}else if(name.contains(Strings.get("STR_QHS"))){
					qhsItem = true;
				}else if(name.contains(Strings.get("STR_XLS"))){
					xlsItem = true;
				}
			}
		} catch (DataException dex) {
			dex.printStackTrace();
			AppLog.info("base bag item error");
		}
	}

	/**
	 * 取物品品阶
	 */
	public final int getQuality() {
		int quality;
		// Equipment reports the current quality from its own data instead of the template value.
		if (this instanceof EquipmentItem) {
			quality = ((EquipmentItem) this).getCurrentQuality();
		} else {
			try {
				quality = template.getInt("quality");
			} catch (DataException de) {
				de.printStackTrace();
				// -1 marks a template without a readable quality.
				quality = -1;
			}
		}
		return quality;
	}

	public final void setBound(boolean value) {
		bound = value;
	}

	public final void setPosition(String value) {
		position = value;
	}

	public final void setPositionType(String value) {
		positionType = value;
	}

	public final void setSlotIndex(int value) {
		slotIndex = value;
	}

	public final void setStack(int value) {
		stack = value;
	}

	public final DataObject getTemplate() {
		return template;
	}

	public final int getSlotIndex() {
		return slotIndex;
	}

	public final String getItemId() {
		return itemId;
	}

	public final int getPrice() {
		return price;
	}

	public final String getPosition() {
		return position;
	}

	// 取物品实际穿着部位
	public final String getDisplayPosition() {
		// 若为装备，则从装备模板中取槽位
		if (position != null && position.startsWith("GameItem")) {
			// A position starting with GameItem on a template of type gear returns
			// gearTemplate.slot. Any other type, a read error or any other position returns
			// position unchanged, which may be null.
			try {
				if ("gear".equals(template.getString("type"))) {
					return template.getObject("gearTemplate").getString("slot");
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
		}

		return position;
	}

	public final String getBoxId() {
		return boxId;
	}

	public final String getPositionType() {
		return positionType;
	}

	public final int getStack() {
		return stack;
	}

	public final boolean isBound() {
		return bound;
	}

	public final String getTag() {
		return tag;
	}
	
	public final String getName(){
		return name;
	}
	
	public final boolean isXmdItem(){
		return xmdItem;
	}
	
	public final boolean isQhsItem(){
		return qhsItem;
	}
	
	public final boolean isXlsItem(){
		return xlsItem;
	}
	
	public final String getClassName(){
		return className;
	}
	
	public final int getAvatarLevel(){
		// Returns -1 when there is no template or avatarLevel can't be read.
		if(template != null){
			try{
				return template.getInt("avatarLevel");
			}catch(DataException dex){
				dex.printStackTrace();
			}
		}
		return -1;
	}
	
	public final String getUseDescription(){
		String desc = "";
		try{
			// srcTemplate takes priority over template. With neither, or when the read throws, the
			// empty string is returned.
			if(srcTemplate != null)
			{
				desc = srcTemplate.getString("useDescription");
			}else if(template != null){
				desc = template.getString("useDescription");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return desc;
	}
}
