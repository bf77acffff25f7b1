/*
 * Wraps android.util.Log under one fixed tag, prefixing each message with an arrow marker, and
 * adds helpers that report the caller's file, line, method and the current time. All callers share
 * one instance from getInstance. The v/d/i/w/e calls print only while the static debug switch is
 * on, while vv/dd/ii/ww/ee always reach printLog. The switch is static, so setDebug changes it for
 * every caller at once.
 */
package com.zalnolio.cloudcc;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * log日志信息打印类
 * 1.开关打印功能
 * 2.获取调用处的文件名、行号、函数名
 *
 */
public final class CCHelperLogger {
	/**
	 * The levels are distinct bit values, but printLog compares for exact equality, so a combined
	 * value such as 3 matches no case and logs nothing.
	 */
	public static final char SHOW_VERBOSE_LOG = 1; 
	public static final char SHOW_DEBUG_LOG = 2; 
	public static final char SHOW_INFO_LOG = 4; 
	public static final char SHOW_WARN_LOG = 8; 
	public static final char SHOW_ERROR_LOG = 16;  
	private static CCHelperLogger instance;
	/**
	 * Defaults to true, so the gated methods print until setDebug(false) is called.
	 */
	private static boolean debugEnabled = true;//是否导出日志

	public static CCHelperLogger getInstance() {
		// Locking on the class makes the null check and creation one step, so concurrent first
		// calls still share one instance.
		synchronized (CCHelperLogger.class) {
			if (instance == null) {
				instance = new CCHelperLogger();
			}
			return instance;
		}
	}

	private CCHelperLogger() {
	}

	private void printLog(int level, String msg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("=====>");
		buffer.append(msg);

		String log = buffer.toString();
		switch (level) {
		case SHOW_VERBOSE_LOG:
			Log.v("helperlog", log);
			break;
		case SHOW_DEBUG_LOG:
			// Only the verbose branch leaves the message without this suffix; the other four
			// levels append the same escape sequence.
			Log.d("helperlog", log + "\033[0m");
			break;
		case SHOW_INFO_LOG:
			Log.i("helperlog", log + "\033[0m");
			break;
		case SHOW_WARN_LOG:
			Log.w("helperlog", log + "\033[0m");
			break;
		case SHOW_ERROR_LOG:
			Log.e("helperlog", log + "\033[0m");
			break;
		}
	}

	public static boolean isDebug() {
		return debugEnabled;
	}

	public static void setDebug(boolean debug) {
		debugEnabled = debug;
	}

	// 以下方法受调试开关控制
	public void v(String msg) {
		if (debugEnabled) {
			vv(msg);
		}
	}

	public void d(String msg) {
		if (debugEnabled) {
			dd(msg);
		}
	}

	public void i(String msg) {
		if (debugEnabled) {
			ii(msg);
		}
	}

	public void w(String msg) {
		if (debugEnabled) {
			ww(msg);
		}
	}

	public void e(String msg) {
		if (debugEnabled) {
			ee(msg);
		}
	}

	// 以下方法不受开关控制,总是打印
	public void vv(String msg) {
		printLog(SHOW_VERBOSE_LOG, msg);
	}

	public void dd(String msg) {
		printLog(SHOW_DEBUG_LOG, msg);
	}

	public void ii(String msg) {
		printLog(SHOW_INFO_LOG, msg);
	}

	public void ww(String msg) {
		printLog(SHOW_WARN_LOG, msg);
	}

	public void ee(String msg) {
		printLog(SHOW_ERROR_LOG, msg);
	}

	/**
	 * 获取文件名、行号、调用的方法名
	 */
	public String getFileLineMethod() {
		// Index 0 of the trace is this method's own frame and index 1 is its caller, so the result
		// describes the line that called getFileLineMethod, for example "[Foo.java | 42 | bar()]".
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		StringBuffer toStringBuffer = new StringBuffer("[")
				.append(traceElement.getFileName()).append(" | ")
				.append(traceElement.getLineNumber()).append(" | ")
				.append(traceElement.getMethodName()).append("()")
				.append("]");
		return toStringBuffer.toString();
	}
	
	/**
	 * 获取文件名
	 */
	public String _FILE_() {
		// The same frame selection is used here and in _FUNC_ and _LINE_: index 1 is whoever
		// called the helper.
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getFileName();
	}
	
	public String _FUNC_() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getMethodName();
	}
	
	public int _LINE_() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getLineNumber();
	}
	
	public String _TIME_(){
		Date date = new Date();
		// A new formatter is built on each call; the text has millisecond precision in the default
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return format.format(date);
	}
	
	
	
}
