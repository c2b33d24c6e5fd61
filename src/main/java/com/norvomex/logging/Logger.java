/*
 * Thin wrapper over android.util.Log that uses class simple names as tags.
 */
package com.norvomex.logging;

import android.util.Log;

public class Logger {

    public static String tagFor(Class<?> cls) {
	return cls.getSimpleName();
    }

    public static void debug(String tag, String msg) {
	Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
	Log.i(tag, msg);
    }
}
