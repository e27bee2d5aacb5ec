/*
 * Reports a caught exception by logging its toString text under tag "info", then printing its
 * stack trace to standard error.
 */
package com.talsaren.android.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 该类的说明:
 *主要是用来进行异常处理
 */
public class Talsaren_ExceptionUtil {
	private static boolean show = true;
	public static void handle(Exception para){
		// Exceptions raised while reporting, including one from a null para, are caught and
		// ignored.
		try{
			StringWriter print = new StringWriter();
			PrintWriter out = new PrintWriter(print);
			para.printStackTrace(out);
			Talsaren_LogUtil.i("info", "\ufffd\ucce3:"+para.toString());
			show = true;
			para.printStackTrace();
		}
		catch(Exception exp){}
	}
}
