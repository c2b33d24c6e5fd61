/*
 * Wraps an Activity and maps creative URLs to cache files. getCachedCreativePath gives the file
 * path for a URL, and isCreativeCached checks whether that file exists. Both depend on
 * IvySdk.initialize having set the context.
 */
package com.norvomex.core.adapter;

import android.app.Activity;

import com.norvomex.IvySdk;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdAdapter {

    private final Activity activity;

    public AdAdapter(Activity activity) {
	this.activity = activity;
    }

    public Activity getActivity() {
	return activity;
    }

    public static boolean isCreativeCached(String url) {
	// A null or empty URL yields false without hashing.
	return url != null && !"".equals(url) && new File(getCachedCreativePath(url)).exists();
    }

    // one file per URL, named by the URL's digest, in the app's cache dir
    public static String getCachedCreativePath(String url) {
	try {
	    // The MD5 digest is read as an unsigned number and written in hex. Leading zero digits are
	    // dropped, so names can be shorter than 32 characters.
	    byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
	    File folder = new File(IvySdk.getContext().getCacheDir(), "creatives");
	    return new File(folder, new BigInteger(1, digest).toString(16)).getPath();
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }
}
