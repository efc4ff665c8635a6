/*
 * Static logging helpers that tag each message with the caller's source file name and prefix it
 * with the caller's method name and line number. Because debug is false, none of the four logging
 * methods writes anything.
 */
package com.velverel.plugin.helper;

public class MoYuLog {
	private static final boolean debug = false;

	public static void i(String msg) {
		if (debug) {
			android.util.Log.i(getClassName(),
					"[" + getExtraMessage() + "] " + msg);
		}

	}

	public static void e(String msg, Exception e) {
		if (debug) {
			android.util.Log.e(getClassName(),
					"[" + getExtraMessage() + "] " + msg + "  ", e);
		}
	}

	public static void w(String tag, String method, String msg)
	{
        if (debug) {
            android.util.Log.w(getClassName(),
                    "[" + getExtraMessage() + "] " + tag + " [" + method + "] " + " | " + msg);
        }
	}

    public static void d(String tag, String method, String msg)
    {
        if (debug) {
            android.util.Log.d(getClassName(),
                    "[" + getExtraMessage() + "] " + tag + " [" + method + "] " + " | " + msg);
        }
    }

	/**
	 * Returns null when the stack has four or fewer frames. The fixed index assumes the call comes
	 * through getClassName or getExtraMessage inside a logging method, so a direct call returns
	 * the frame one level higher.
	 */
	public static StackTraceElement getCaller() {
		final Throwable stack = new Throwable();
		StackTraceElement[] stacks = stack.getStackTrace();
		StackTraceElement s = null;
		// skip this method, the helper calling it and the logging method
		if (stacks != null && stacks.length > 3) {
			s = stacks[3];
		}
		return s;
	}

	public static String getClassName() {
		StackTraceElement s = getCaller();
		String className = null;
		if(s != null)
		{
			// Keeps the part of the file name before ".java", so "Foo.java" gives "Foo".
			className = s.getFileName().split(".java")[0];
		}
		return className;
	}

	public static String getExtraMessage() {
		String extraMessage = null;
		StackTraceElement s = getCaller();
		if ( s != null ) {
			extraMessage = s.getMethodName() + "-" + s.getLineNumber();
		}
		return extraMessage;
	}

}
