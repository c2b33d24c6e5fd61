/*
 * Runs on the UI thread, posted by CreativeCallback, to decode the GIF at the creative path and
 * start it on the callback's view. A missing file is skipped, and decoding errors are printed,
 * leaving the view unchanged.
 */
package com.norvomex.ads.promote.delicious;

import android.util.Log;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

class GifLoadTask implements Runnable {
    final CreativeCallback owner;
    final String path;	

    GifLoadTask(CreativeCallback owner, String path) {
        this.owner = owner;
        this.path = path;
    }	

    @Override
    public void run() {
        try {
            File file = new File(path);
            // length() returns 0 for a missing file, so this log line runs safely before the
            // existence check.
            Log.w(DeliciousIcon.logTag,"File size: "+file.length());
            if(file.exists()) {
                GifDrawable drawable = new GifDrawable(this.path);
                owner.gifView.setImageDrawable(drawable);
                drawable.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
}
