package com.talsaren.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 *
 * toast 工具类
 * 用于处理一些我们的逻辑操作 或是 相对简单的一些提示信息
 */
public class talsaren_ToastUtil {
	/**
	 * 全局的提示框架
	 * @param context 全局的Context内容
	 * @param text 需要提示的内容
	 */
	public static void ShowInfo(Context context, String text){
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 判断字符串是否为空
	 * @return 为null、空串或"null"时返回true
	 */
	public static Boolean isNUll(String str){
		if("".equals(str) || str==null || "null".equals(str)){
			return true;
		}
		return false;
	}
}
