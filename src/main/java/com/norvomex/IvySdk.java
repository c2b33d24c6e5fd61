/*
 * Keeps process-wide SDK state and helpers that the ad and promote code reaches through static
 * calls. initialize stores the application context and the grid JSON, and it must run before any
 * method that reads context. getCreativePath serves a creative from the disk cache, or downloads
 * it on a new thread and reports the outcome through a CreativeListener. updatePromoteData keeps a
 * per-package click count in SharedPreferences, and PromoteConfig reads that count back under the
 * same file name.
 */
package com.norvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.norvomex.core.adapter.AdAdapter;
import com.norvomex.creative.CreativeListener;
import com.norvomex.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class IvySdk {

    /**
     * The tag is the class's simple name, as Logger.tagFor builds it.
     */
    static final String logTag = Logger.tagFor(IvySdk.class);

    // SharedPreferences holding how often each promoted package was clicked
    public static final String PROMOTE_CLICKS = "ivysdk_promote_clicks";

    /**
     * Holds the application context rather than the caller's, so storing it statically does not
     * hold on to an Activity.
     */
    private static Context context;
    private static JSONObject gridConfig;

    public static void initialize(Context context, JSONObject grid) {
	IvySdk.context = context.getApplicationContext();
	IvySdk.gridConfig = grid;
    }

    public static Context getContext() {
	return context;
    }

    /**
     * Returns def until initialize has stored a grid, and also when the key is absent.
     */
    public static boolean getGridConfigBoolean(String key, boolean def) {
	return gridConfig == null ? def : gridConfig.optBoolean(key, def);
    }

    /**
     * Shows the toast only when the app is built debuggable, so release builds never show it.
     */
    public static void debugToast(String msg) {
	if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * The listener runs on the caller's thread when the file is already cached. When a download is
     * needed, it runs on the new background thread instead.
     */
    public static void getCreativePath(final String url, final CreativeListener listener) {
	final String path = AdAdapter.getCachedCreativePath(url);
	if (AdAdapter.isCreativeCached(url)) {
	    listener.onCreativeReady(path);
	    return;
	}
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		File file = new File(path);
		// Writing to a .tmp file first means the final path only comes into being after a full
		// copy, so isCreativeCached never sees a partial file.
		File temp = new File(path + ".tmp");
		try {
		    file.getParentFile().mkdirs();
		    InputStream in = new URL(url).openStream();
		    try {
			IvyUtils.copy(in, new FileOutputStream(temp));
		    } finally {
			in.close();
		    }
		    // If the rename fails, the code falls through to the cleanup below and reports
		    // failure, the same as for an IOException.
		    if (temp.renameTo(file)) {
			listener.onCreativeReady(path);
			return;
		    }
		} catch (IOException e) {
		    Logger.info(logTag, "creative download failed: " + url + " " + e);
		}
		// Any leftover partial temp file is removed before failure is reported.
		temp.delete();
		listener.onCreativeFailed();
	    }
	}).start();
    }

    /**
     * Adds one to the stored count, so a package clicked twice before now is stored as 3. apply()
     * writes the change to disk asynchronously.
     */
    public static void updatePromoteData(String pack, String from) {
	SharedPreferences clicks = context.getSharedPreferences(PROMOTE_CLICKS, Context.MODE_PRIVATE);
	int count = clicks.getInt(pack, 0) + 1;
	clicks.edit().putInt(pack, count).apply();
	Logger.info(logTag, "promote click " + pack + " from " + from + ", " + count + " in all");
    }

    public static void logEvent(String name, Bundle params) {
	Logger.info(logTag, "event " + name + " " + params);
    }
}
