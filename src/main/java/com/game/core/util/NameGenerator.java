package com.game.core.util;

import com.game.util.GameUtils;

/** Random role names for the create-role screen: a family name and one or two given-name characters. */
public final class NameGenerator {
	private static final String[] FAMILY_NAMES = { "李", "王", "张", "刘", "陈", "杨", "赵", "周", "吴", "林",
			"萧", "叶", "云", "苏", "楚", "白", "沈", "顾", "慕容", "上官", "欧阳", "司马", "南宫", "独孤" };
	private static final String MALE_CHARS = "天云风龙剑尘逸轩浩然青玄羽宇凌霄明皓辰峰啸寒墨宁远";
	private static final String FEMALE_CHARS = "月雪灵瑶婉清霜梦烟柔芷若琴兰蝶璃紫嫣诗韵晴萱黛凝";

	private NameGenerator() {
	}

	/** A name of at most four characters (the role name takes twelve half-width places). */
	public static String randomName(boolean male) {
		String chars = male ? MALE_CHARS : FEMALE_CHARS;
		String family = FAMILY_NAMES[GameUtils.randomInt(0, FAMILY_NAMES.length)];
		StringBuffer name = new StringBuffer(family);
		int count = family.length() > 1 ? 1 : GameUtils.randomInt(1, 3);
		for (int i = 0; i < count; i++) {
			name.append(chars.charAt(GameUtils.randomInt(0, chars.length())));
		}
		return name.toString();
	}
}
