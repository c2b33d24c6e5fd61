/*
 * Video slot that never has an ad: load reports failure to its listener straight away, isLoaded
 * returns false, show returns without calling its listener, and onDestroy only writes a log line.
 */
package com.support.vungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.common.SdkLog;
import com.support.google.Config;
import com.support.google.ads.Ad;
import com.support.google.ads.BaseVideo;

public class Video extends BaseVideo {

    @Override
    public void init(Context activity, Config.AdGroup.AdItem ad) {
        super.init(activity, ad);
    }

    @Override
    public void load(final Ad.LoadListener listener, boolean forTriggerPlay) {
        // Called synchronously on every load, whatever value forTriggerPlay has.
        listener.onAdLoadFails(this);
    }

    @Override
    public void show(final Ad.ShowListener listener) {
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        SdkLog.log("Video#vungle destroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Activity activity) {
    }
}
