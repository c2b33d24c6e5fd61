/*
 * Static stream and intent helpers. copy moves all bytes and closes both streams, and readString
 * builds on it to turn a stream into a string. openAsset gives null instead of throwing when an
 * asset cannot be opened. openPromoteApp opens a store listing and falls back to the web store
 * URL.
 */
package com.norvomex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IvyUtils {

    public static InputStream openAsset(Context context, String name) {
	try {
	    return context.getAssets().open(name);
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Reads the stream to its end and decodes the bytes as UTF-8. The input stream is closed on
     * return.
     */
    public static String readString(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	copy(in, out);
	return out.toString("UTF-8");
    }

    // copies in to out and closes both
    static void copy(InputStream in, OutputStream out) throws IOException {
	try {
	    byte[] buffer = new byte[8192];
	    // read returns -1 at end of stream. Only the n bytes actually read are written, so a short
	    // final chunk adds no stale buffer bytes.
	    for (int n; (n = in.read(buffer)) != -1; ) {
		out.write(buffer, 0, n);
	    }
	} finally {
	    // The nested finally closes out even if closing in throws.
	    try {
		in.close();
	    } finally {
		out.close();
	    }
	}
    }

    // the store app's page of pack, or the web store's where no store app is installed
    public static void openPromoteApp(Activity activity, String pack, String from) {
	// For pack "a.b" and from "banner", details is "details?id=a.b&referrer=utm_source%3Dbanner".
	// The %3D is an encoded '=', which keeps utm_source=banner inside the single referrer
	// parameter.
	String details = "details?id=" + pack + "&referrer=utm_source%3D" + from;
	try {
	    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)));
	} catch (ActivityNotFoundException e) {
	    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + details)));
	}
    }
}
