/*
 * Thin static wrapper over android.util.Log: report writes an error line with its throwable, and
 * the two Log overloads write info lines joining class or method and the concatenated arguments
 * with '|'.
 */
package com.vellevia.android.base.tools;

import android.util.Log;

/**
 * Every call writes under the tag "Vellevia" and does nothing while LOG is false.
 */
public abstract class Logger {

	/**
	 * Starts from StaticTools.DEBUG but is a mutable public static, and callers also test it
	 * before building log arguments.
	 */
	public static boolean LOG = StaticTools.DEBUG; 
	
	public static void report(Class currentClass, String currentMethod, Throwable e, Object... logs) {
		if (LOG) {
			StringBuilder sb = new StringBuilder();
			for (Object l : logs) {
				sb.append(l);
			}
			Log.e("Vellevia", currentClass.getSimpleName() + "|" + currentMethod + "|" + sb.toString(), e);
		}
	}

	public static void Log(String currentMethod, String string) {
		if (!LOG || string==null) return;
		
		Log.i("Vellevia", currentMethod+"|" + string);
	}
	
	public static void Log(Class currentClass, String currentMethod, Object... logs) {
		if (LOG) {
			
			StringBuilder sb = new StringBuilder();
			for (Object l : logs) {
				sb.append(l);
			}
			
			Log.i("Vellevia", currentClass.getName() + "|" + currentMethod + "|" + sb.toString());
		}
	}

}
