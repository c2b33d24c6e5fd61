/*
 * Reads the delicious and promote sections from the grid JSON. It filters the promoted apps down
 * to those missing from the device. It then picks the first one whose stored click count, kept by
 * IvySdk.updatePromoteData, is still under a limit.
 */
package com.norvomex.core.promote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.norvomex.IvySdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoteConfig {

    public JSONObject deliciousConfig;

    /**
     * Null when the grid has no promote array; getPromoteApps then returns an empty list.
     */
    private final JSONArray promoteApps;

    public PromoteConfig(JSONObject grid) {
	deliciousConfig = grid.optJSONObject("delicious");
	promoteApps = grid.optJSONArray("promote");
    }

    // the promoted apps that are not installed on this device
    public List<JSONObject> getPromoteApps(Context context) {
	List<JSONObject> apps = new ArrayList<JSONObject>();
	if (promoteApps == null) {
	    return apps;
	}
	PackageManager pm = context.getPackageManager();
	for (int i = 0; i < promoteApps.length(); i++) {
	    JSONObject app = promoteApps.optJSONObject(i);
	    // Array entries that are not JSON objects are skipped.
	    if (app == null) {
		continue;
	    }
	    try {
		pm.getPackageInfo(app.optString("package"), 0);
	    } catch (PackageManager.NameNotFoundException e) {
		apps.add(app);
	    }
	}
	return apps;
    }

    /**
     * Order follows the promote array. With maxClicks 3, an app clicked 3 times is skipped and the
     * next one clicked 2 times is returned. Returns null when none qualifies.
     */
    public JSONObject pickPromoteApp(Context context, int maxClicks) {
	SharedPreferences clicks = context.getSharedPreferences(IvySdk.PROMOTE_CLICKS, Context.MODE_PRIVATE);
	for (JSONObject app : getPromoteApps(context)) {
	    if (clicks.getInt(app.optString("package"), 0) < maxClicks) {
		return app;
	    }
	}
	return null;
    }
}
