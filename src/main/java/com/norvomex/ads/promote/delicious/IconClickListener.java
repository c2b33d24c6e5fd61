/*
 * Handles a tap on the icon placed by DeliciousIcon. It records the promotion and logs the click.
 * Then, when the grid flag allows it and the banner creative is cached, it fires an event carrying
 * the package and the cached banner path; otherwise it opens the promoted app. The decision
 * matches the item listener in DeliciousBanner.
 */
package com.norvomex.ads.promote.delicious;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norvomex.IvySdk;
import com.norvomex.IvyUtils;
import com.norvomex.core.adapter.AdAdapter;
import com.norvomex.event.EventCenter;
import com.norvomex.logging.Logger;

import org.json.JSONObject;

class IconClickListener implements View.OnClickListener {
    final JSONObject config;
    final Activity activity;
    
    IconClickListener(JSONObject gifticon, Activity activity) {
	this.config = gifticon;
	this.activity = activity;
    }	

    @Override
    public void onClick(View v) {

	Logger.info(DeliciousIcon.logTag,"icon clicked, start the promote video activity");
	
	String pack = config.optString("package");
	IvySdk.updatePromoteData(pack, "delicious-icon");	
	
	Bundle bundle = new Bundle();
	bundle.putString("promoteapp", pack);
	IvySdk.logEvent("click_delicious_icon", bundle);	
	
	// Show the delicious banner when enabled and its creative is cached
	boolean displayGridBanner = IvySdk.getGridConfigBoolean("enable_delicious_banner", true);
	String bannerUrl = config.optString("delicious_banner");
	
	// optString returns "" for a missing key, so the empty check is what rejects an app without
	// delicious_banner.
	if (displayGridBanner && bannerUrl!=null && !"".equals(bannerUrl) && AdAdapter.isCreativeCached(bannerUrl)) {
	    try {
	        String bannerPath = AdAdapter.getCachedCreativePath(bannerUrl);
	        JSONObject data = new JSONObject();
	        data.put("package", pack);
	        data.put("filePath", bannerPath);
	        
	        Logger.debug(DeliciousIcon.logTag, "Click delicious: " + pack);
	        Logger.debug(DeliciousIcon.logTag, "Banner Res: " + bannerPath);
	        
	        EventCenter.getInstance().fire(-505, data);

		// Returning skips opening the app; if building the data throws instead, control falls
		// through, so the click still opens the app.
		return;
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	} 

	IvyUtils.openPromoteApp(activity, pack, "delicious-icon");
	
    }
}
