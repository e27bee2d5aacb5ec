package com.talsaren.android.utils;

import android.util.Log;

/**
 * 自定义Log输出的类
 * 在需要输出或这些记录日志的地方着使用此类
 * 
 * 即可以保证Log 输出 在项目发布时可以一次性关闭
 */
public class Talsaren_LogUtil {
	/**
	 * 默认情况下可进行输出日志处理
	 */
	private static boolean isoutLog=true;
	
	/**
	 * 自定义i输出
	 * @param tag 日志输出的tag标签
	 * @param msg 日志输出的字段
	 */
	public static void i(String tag, String msg) {
		if (isoutLog) {
			Log.i(tag, msg);
		}
	}
	
	/**
	 * 自定义的Log输出 支持long类型
	 * @param tag 日志输出的tag标签
	 * @param msg 日志输出的字段
	 */
	public static void i(String tag, long msg) {
		i(tag, String.valueOf(msg));
	}
	
	/**
	 * 自定义的Log输出 支持int 类型的支持
	 * @param tag 日志输出的tag标签
	 * @param msg 日志输出的字段
	 */
	public static void i(String tag, int msg) {
		i(tag, String.valueOf(msg));
	}
	
	/**
	 * 自定义的Log输出 支持boolean类型
	 * @param tag 日志输出的tag标签
	 * @param msg 日志输出的字段
	 */
	public static void i(String tag, boolean msg) {
		i(tag, String.valueOf(msg));
	}
	
	/**
	 * 输出耗时
	 */
	public static void testLogUseTime(){
		long start = System.currentTimeMillis();
		long end = System.currentTimeMillis();
		i("info", "\u02b1\ufffd\u48fa" + (end-start));
	}
}
