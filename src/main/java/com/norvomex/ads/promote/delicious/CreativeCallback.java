/*
 * Receives the result of a creative lookup and, once a local file path is ready, posts a
 * GifLoadTask to the activity's UI thread so the GIF is shown on the held view.
 */
package com.norvomex.ads.promote.delicious;

import android.app.Activity;

import com.norvomex.creative.CreativeListener;

import pl.droidsonroids.gif.GifImageView;

class CreativeCallback implements CreativeListener {
	
    final Activity activity;
    final GifImageView gifView;
	
    CreativeCallback(Activity activity, GifImageView gifImageView) {		
	this.activity = activity;
	this.gifView = gifImageView;
    }	
	
	
    @Override
    public void onCreativeReady(final String creativePath) {

	activity.runOnUiThread(new GifLoadTask(this, creativePath));
	    	    
    }
	    
    @Override
    public void onCreativeFailed() {
		
		
    }
}
