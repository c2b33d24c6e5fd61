/*
 * Places a single promoted-app GIF icon over the activity's root view, and removes it again.
 * showIcon reads the "icon" section of the delicious config, taken from PromoteConfig or from the
 * bundled JSON asset. It inflates the item layout and decorates it from a static bitmap cache,
 * then asks PromoteConfig for one app. Next it starts an asynchronous creative lookup and attaches
 * an IconClickListener. The "gifticon" tag makes the icon single-instance and lets removeIcon find
 * it.
 */
package com.norvomex.ads.promote.delicious;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.resources.ResourceIds;
import app.resources.ResourceLayouts;

import com.norvomex.IvySdk;
import com.norvomex.IvyUtils;
import com.norvomex.core.adapter.AdAdapter;
import com.norvomex.core.promote.PromoteConfig;
import com.norvomex.logging.Logger;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class DeliciousIcon {
	
    /**
     * Also used by GifLoadTask, IconClickListener and DeliciousBanner's click listener, so all
     * their log lines share one tag.
     */
    static final String logTag = Logger.tagFor(DeliciousIcon.class);
	
    /**
     * This cache is separate from DeliciousBanner's, so the same asset may be decoded once in each
     * class.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * Same lookup as DeliciousBanner.loadCachedBitmap: it reuses a live cached bitmap, re-decodes
     * a recycled one, and returns null on any failure.
     */
    public static Bitmap loadCachedBitmap(Context context, String fileName) {

	if (bitmapCache.containsKey(fileName)) {
	    Bitmap local = bitmapCache.get(fileName);
	    if (local != null && !local.isRecycled()) {
		return local;
	    } else {
		bitmapCache.remove(fileName);
	    }
	}
			
	try (InputStream in = IvyUtils.openAsset(context, fileName)) {
	    if( in != null ) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if( bitmap != null ) {
		    bitmapCache.put(fileName, bitmap);
		    return bitmap;
		}
	    }
		   
	} catch(Throwable th) {
	    th.printStackTrace();
	}
	return null;		
	
    }	
	
    public static void showIcon(final AdAdapter callback, PromoteConfig configuration,
	    int marginLeft, int marginTop, int iconWidth, int iconHeight) {
		
	Activity activity = callback.getActivity();
	if( activity == null ) {
	    return;
	}
		
	FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
		
	// Single-instance guard; removeIcon must run before another icon can be placed.
	if (root.findViewWithTag("gifticon") != null) {
	    Log.w(logTag, "Delicious already placed in the screen");
	    return;
	}
		
	JSONObject config = configuration.deliciousConfig;
	if (config == null) {
	    Log.w(logTag, "No delicious config found in grid file, try to fetch from assets/delicious/delicious.json"); 
	    InputStream input = IvyUtils.openAsset(activity,"delicious/delicious.json"); 
	    if (input == null) {
		Log.w(logTag, "delicious file not found in assets, forgot ?");
		return;
	    }
			    
	    try {
		config = new JSONObject(IvyUtils.readString(input));
	    } catch (Throwable ex) {
		Log.e(logTag, "error parse deliciouse into json", ex);
		return;
	    }
	}
			

	if (!config.has("icon")) {
	    Log.w(logTag, "no delicious icon defined, show delicious icon is not possible");
	    return;
	}
			
	// has("icon") can be true while the value is not an object, for example a string;
	// optJSONObject then returns null.
	JSONObject gifticon_config = config.optJSONObject("icon");
	if (gifticon_config == null) {
	    return;
	}
		
	LayoutInflater inflater = activity.getLayoutInflater();
	View itemView = inflater.inflate(ResourceLayouts.delicious_icon, null);
        ImageView bgView = itemView.findViewById(ResourceIds.bg);
	GifImageView gifImageView = itemView.findViewById(ResourceIds.gifImage);
	ImageView ad_choices = itemView.findViewById(ResourceIds.ad_choices);
	// The ad-choices image comes from a fixed asset name and is left unset if that asset can't be
	// loaded.
	Bitmap bitmap = loadCachedBitmap(activity,"delicious-ad.png");
	if ( bitmap != null && !bitmap.isRecycled() ) {
	    ad_choices.setImageBitmap(bitmap);
	}
		    
	int padding = gifticon_config.optInt("offsetX", 0);
	int paddingY = gifticon_config.optInt("offsetY", 0);
	gifImageView.setPadding(padding, paddingY, padding, paddingY);
	    
	String bgPath = gifticon_config.optString("bg");
	if( bgPath!=null && !"".equals(bgPath)) {
	    bitmap = loadCachedBitmap(activity,bgPath);
	    if( bitmap!=null ) {
		bgView.setImageBitmap(bitmap);
	    }
	}
		
		
	JSONObject gifticon = configuration.pickPromoteApp(activity, 4);

	// If no app is picked, nothing is added to the window even though the view has already been
	// inflated.
	if (gifticon == null) {
	    IvySdk.debugToast("No gif delicious valid");
	    return;
	} 
		
	Log.w(logTag, "Display delicious icon: " + gifticon.optString("gificon"));

	try {
	    IvySdk.getCreativePath(gifticon.optString("gificon"), new CreativeCallback(activity, gifImageView));
	} catch(Exception e) {
	    e.printStackTrace();
	}
			
	itemView.setOnClickListener(new IconClickListener(gifticon,activity));
		    
	// Unlike the banner, the icon's size comes straight from the arguments, with no scaling from
	// the config.
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
		
	params.leftMargin = marginLeft;
	params.topMargin = marginTop;
		
	itemView.setTag("gifticon");
	root.addView(itemView, params);

    }	
	
	
    /**
     * Does nothing when the activity is null or no tagged icon is present.
     */
    public static void removeIcon(AdAdapter callback) {
		
	Activity activity = callback.getActivity();
	if (activity==null) {
	    return ;
	}
		
	FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
	View icon = root.findViewWithTag("gifticon");
	if (icon != null) {
	    root.removeView(icon);
	}
		
    }	
}
