package com.game.core;

import com.badlogic.gdx.graphics.Color;

/**
 * The game's constant tables. The managers implement it and use the tables
 * unqualified; GameUtils, GlyphFont, EquipmentItem and LoginController read
 * them as PacketHandler.x. Where the code only tells the shape of a table,
 * the comment says the values are assumed.
 */
public interface PacketHandler {
	/** UI pages for loadPage(id, name): the control file and its image pack. Login, server and role screens; names assumed. */
	String[] pageNames = { "login.ctrl", "login.tdpk" };

	/** UI pages of the game screen ("risk"). The pack is the "ui/riskui" of the item tooltips; the control file name is assumed. */
	String[] gamePageNames = { "riskui.ctrl", "riskui.tdpk" };

	/** Loading tips shown while starting up. */
	String[] tips = {
		"Main quests give plenty of experience.",
		"Enhancing your equipment raises your combat power.",
		"Join a family to take on family quests together.",
		"A mount makes you faster and stronger.",
		"Sign in every day for a reward."
	};

	/** Map version files (mapversion/<id>.txt) fetched for the smaller packages b and c; map ids assumed. */
	String[] cGroupBNames = { "000000", "000001", "000002", "000003" };
	String[] cGroupCNames = { "000000", "000001" };

	/** The player classes; classKeys[0] is "tianlong" (GameUtils.getClassShortName). */
	String[] classKeys = { "tianlong", "jiuzhou", "yaochi" };

	/** Index of each class of classKeys in the runestone "contents" arrays (GearManager.elementIds). */
	int[] classIds = { 5, 2, 6 };

	/** Role models under role/, yaochi, jiuzhou, tianlong, male then female (GameUtils.getRoleImagePath); names assumed. */
	String[] roleFolders = { "yaochi_m", "yaochi_f", "jiuzhou_m", "jiuzhou_f", "tianlong_m", "tianlong_f" };

	/** Head icons of jiuzhou, yaochi, tianlong, male then female (GameEntity.getIconPath); the face icons of SpellBar. */
	String[] roleIcons = { "ui_face_01", "ui_face_02", "ui_face_31", "ui_face_32", "ui_face_21", "ui_face_22" };

	/** The same heads for an avatar without a game id; names assumed. */
	String[] plainRoleIcons = { "ui_face_01_gray", "ui_face_02_gray", "ui_face_31_gray", "ui_face_32_gray", "ui_face_21_gray", "ui_face_22_gray" };

	/** Colour tag (<sp ct="...">) of the item qualities 2 to 7. */
	String[] levelTags = { "white", "green", "blue", "purple", "orange", "yellow" };

	/** RGB colour of the item qualities 2 to 7; blue, purple, orange and yellow as TaskManager's task type colours. */
	int[] levelColors = { 0xffffff, 0x00ff00, 0x5b94f3, 0xf833fa, 0xff7200, 0xffe400 };

	/** Blue and purple of levelColors as colours, for the chat notices. */
	Color colorBlue = new Color(0x5b94f3ff);
	Color colorPurple = new Color(0xf833faff);

	/** Number of quality property lines of an equipment of quality 2 to 7; assumed. */
	int[] qualityLineCounts = { 0, 1, 2, 3, 4, 5 };

	/** Runestone levels at which all four stones of an item count as a tier, highest first (five levels a rune rank from 10). */
	int[] runestoneTiers = { 35, 30, 25, 20, 15, 10 };

	/** Reinforce multipliers ("multiple"); GearManager.getSoulSuccessRate knows 1 and 3, the third is assumed. */
	int[] SOUL_OPTIONS = { 1, 3, 5 };

	/** Services whose goods prices are fetched at start (GameUtils.getUnboundGoodsId and the price look-ups). */
	String[] autoLoadGoodsIds = { "qianghua3", "xilian", "zuoqishengjie", "1duomeigui" };

	/** Equipment slots of the avatar: widget names, "ui_itemicon_" icons and the gear templates' slot; keys and names assumed. */
	String[] EQUIP_SLOTS = { "wuqi", "toukui", "yifu", "yaodai", "huwan", "xiezi", "xianglian", "jiezhi" };
	String[] EQUIP_SLOT_NAMES = { "Weapon", "Helmet", "Armour", "Belt", "Bracers", "Boots", "Necklace", "Ring" };

	/** Equipment slots of the mount, as EQUIP_SLOTS; keys and names assumed. */
	String[] VEHICLE_EQUIP_SLOTS = { "maan", "jiangsheng", "madeng", "titie", "makai", "mamian" };
	String[] MOUNT_SLOT_NAMES = { "Saddle", "Reins", "Stirrups", "Horseshoes", "Barding", "Mask" };

	/** Equipment slot keys and their names, looked up by GameUtils.lookupTypeValue (the item tooltip's position line). */
	String[] typeKeys = PacketHandler.EQUIP_SLOTS;
	String[] typeValues = PacketHandler.EQUIP_SLOT_NAMES;

	/** Mount equipment slot keys and their names. */
	String[] subtypeKeys = PacketHandler.VEHICLE_EQUIP_SLOTS;
	String[] subtypeValues = PacketHandler.MOUNT_SLOT_NAMES;

	/** Names of the runestone attributes shengming, fashang, shanghai, gongqiang, wufang, fafang, baoji, baokang, fushang. */
	String[] RUNE_ATTR_NAMES = { "HP", "Spell damage", "Damage", "Attack", "Physical defence", "Spell defence", "Critical", "Critical resist", "Extra damage" };

	/** Mount items of the auction filter (the aptitude pills of STR_VEHICLE_ZZD); the first two characters are the keyword of all mount goods. */
	String[] MOUNT_EFFECT_NAMES = { "Mount aptitude pill", "Mount senior aptitude pill", "Mount super aptitude pill" };

	/** Keys of the 43 properties (PropValue "1" to "43", the class weights of GearManager); named by id. */
	String[] PROPERTY_KEYS = {
		"prop1", "prop2", "prop3", "prop4", "prop5", "prop6", "prop7", "prop8", "prop9", "prop10",
		"prop11", "prop12", "prop13", "prop14", "prop15", "prop16", "prop17", "prop18", "prop19", "prop20",
		"prop21", "prop22", "prop23", "prop24", "prop25", "prop26", "prop27", "prop28", "prop29", "prop30",
		"prop31", "prop32", "prop33", "prop34", "prop35", "prop36", "prop37", "prop38", "prop39", "prop40",
		"prop41", "prop42", "prop43"
	};

	/** Names of the 14 shortcut buttons sent with addShortcut/delShortcut; assumed. */
	String[] BUTTON_NAMES = {
		"btn0", "btn1", "btn2", "btn3", "btn4", "btn5", "btn6",
		"btn7", "btn8", "btn9", "btn10", "btn11", "btn12", "btn13"
	};

	/** Gift of each VIP level 1 to 12 in template/giftcharges.ddf; ids assumed. */
	String[] VIP_GIFT_IDS = {
		"gift-2001", "gift-2002", "gift-2003", "gift-2004", "gift-2005", "gift-2006",
		"gift-2007", "gift-2008", "gift-2009", "gift-2010", "gift-2011", "gift-2012"
	};

	/** Keys of the three bosses in the bossStatus reply, and where "kill" teleports to; assumed. */
	String[] BOSS_KEYS = { "boss0", "boss1", "boss2" };
	String[] BOSS_LOCATIONS = { "bossTeleport-0", "bossTeleport-1", "bossTeleport-2" };

	/**
	 * Chat channels, the "type" of msg: nearby, private, class, family, team and world are
	 * sent (Navigator "send"), bugle and notice come from the server; [2] and [5] are assumed.
	 */
	String[] channelKeys = { "nearby", "private", "system", "class", "family", "trade", "team", "world", "bugle", "notice" };
	String[] channelNames = { "Nearby", "Private", "System", "Class", "Family", "Trade", "Team", "World", "Horn", "Notice" };
	String[] channelIcons = {
		"ui_chat_nearby", "ui_chat_private", "ui_chat_system", "ui_chat_class", "ui_chat_family",
		"ui_chat_trade", "ui_chat_team", "ui_chat_world", "ui_chat_bugle", "ui_chat_notice"
	};

	/** Least time between two messages on a channel, in ms; assumed. */
	int[] cooldownMs = { 3000, 1000, 0, 10000, 5000, 10000, 3000, 10000, 0, 0 };

	/** Family rank by roleFamily: 1 member, 2 elder, 3 leader (as STR_FAMILY_TITLE). */
	String[] familyTitles = { "", "Member", "Elder", "Leader" };

	/** Choices of the friend profile: provinces, their cities (the capital and a few large cities), ages. */
	String[] PROVINCES = {
		"Beijing", "Tianjin", "Shanghai", "Chongqing", "Hebei", "Shanxi", "Liaoning", "Jilin", "Heilongjiang",
		"Jiangsu", "Zhejiang", "Anhui", "Fujian", "Jiangxi", "Shandong", "Henan", "Hubei", "Hunan",
		"Guangdong", "Hainan", "Sichuan", "Guizhou", "Yunnan", "Shaanxi", "Gansu", "Qinghai", "Taiwan",
		"Inner Mongolia", "Guangxi", "Tibet", "Ningxia", "Xinjiang", "Hong Kong", "Macau"
	};
	String[][] CITIES = {
		{ "Dongcheng", "Xicheng", "Chaoyang", "Haidian" },
		{ "Heping", "Hexi", "Nankai", "Binhai" },
		{ "Huangpu", "Xuhui", "Jing'an", "Pudong" },
		{ "Yuzhong", "Jiangbei", "Shapingba", "Wanzhou" },
		{ "Shijiazhuang", "Tangshan", "Baoding", "Handan" },
		{ "Taiyuan", "Datong", "Changzhi", "Yuncheng" },
		{ "Shenyang", "Dalian", "Anshan", "Jinzhou" },
		{ "Changchun", "Jilin", "Siping", "Yanbian" },
		{ "Harbin", "Qiqihar", "Daqing", "Mudanjiang" },
		{ "Nanjing", "Suzhou", "Wuxi", "Xuzhou" },
		{ "Hangzhou", "Ningbo", "Wenzhou", "Shaoxing" },
		{ "Hefei", "Wuhu", "Bengbu", "Anqing" },
		{ "Fuzhou", "Xiamen", "Quanzhou", "Zhangzhou" },
		{ "Nanchang", "Jiujiang", "Ganzhou", "Jingdezhen" },
		{ "Jinan", "Qingdao", "Yantai", "Weifang" },
		{ "Zhengzhou", "Luoyang", "Kaifeng", "Nanyang" },
		{ "Wuhan", "Yichang", "Xiangyang", "Jingzhou" },
		{ "Changsha", "Zhuzhou", "Xiangtan", "Hengyang" },
		{ "Guangzhou", "Shenzhen", "Zhuhai", "Dongguan" },
		{ "Haikou", "Sanya", "Danzhou" },
		{ "Chengdu", "Mianyang", "Leshan", "Yibin" },
		{ "Guiyang", "Zunyi", "Anshun" },
		{ "Kunming", "Dali", "Lijiang", "Qujing" },
		{ "Xi'an", "Baoji", "Xianyang", "Yan'an" },
		{ "Lanzhou", "Tianshui", "Jiuquan" },
		{ "Xining", "Haidong" },
		{ "Taipei", "Kaohsiung", "Taichung" },
		{ "Hohhot", "Baotou", "Ordos" },
		{ "Nanning", "Guilin", "Liuzhou", "Beihai" },
		{ "Lhasa", "Shigatse" },
		{ "Yinchuan", "Shizuishan" },
		{ "Urumqi", "Karamay", "Kashgar" },
		{ "Hong Kong" },
		{ "Macau" }
	};
	String[] AGES = { "Under 18", "18-22", "23-26", "27-30", "31-35", "36-40", "Over 40" };

	/**
	 * Glyph layouts of the number textures: character to (column, row) of a cell,
	 * glyphRows for artfigure8, colorGlyphRows for artfigure7, which draws the text of
	 * STR_CRITICALHIT ("Critical"). The texture layout is not in the code.
	 */
	char[][] glyphRows = { { 'C', 'r', 'i', 't', 'c', 'a', 'l' } };
	char[][] colorGlyphRows = { { 'C', 'r', 'i', 't', 'c', 'a', 'l' } };
}
