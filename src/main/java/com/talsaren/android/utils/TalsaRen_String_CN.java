package com.talsaren.android.utils;

/**
 * 关于String此类的说明:
 * 该类主要维护本项目中所有的String变量...这样做的目的: 1.减少重复代码 ; 2.方便维护和管理   切记...
 */
public class TalsaRen_String_CN {
	/**
	 * 用户名为空的提示
	 */
	public static final String USERNAME="输入用户名不能为空";
	/**
	 * 密码为空的提示
	 */
	public static final String PWD="输入密码不能为空";
	/**
	 * 重新输入的两次密码不一致
	 */
	public static final String RE_PWD="您输入的两次密码不一致，请重新输入";
}
