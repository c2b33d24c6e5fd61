/*
 * Wraps the Unity Ads SDK as a rewarded video slot. init starts the SDK with a listener that
 * tracks readiness in the ready field. load answers its listener at once from that field or from
 * the SDK's own readiness, without requesting anything. show installs a per-show SDK listener that
 * forwards start, finish, error and click events to the caller's ShowListener, then plays the ad.
 * The lifecycle hooks do nothing.
 */
package com.support.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.support.google.Config;
import com.support.google.ads.Ad;
import com.support.google.ads.BaseVideo;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class Video extends BaseVideo {
    /**
     * Set by the SDK's ready callback and cleared on finish or error, first through the init
     * listener and then through whichever listener show last installed.
     */
    private boolean ready;
    @Override
    public void init(Context context, Config.AdGroup.AdItem ad) {
        super.init(context, ad);
        // The context is cast to Activity, so init needs an Activity or the cast throws; the ad
        // item's key is passed as the SDK game id.
        UnityAds.initialize((Activity) context, ad.key, new IUnityAdsExtendedListener() {
            @Override
            public void onUnityAdsReady(String s) {
                SdkLog.log("Video#unity ok "  + s);
                ready = true;
            }

            @Override
            public void onUnityAdsStart(String s) {
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                ready = false;
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                SdkLog.log("Video#unity error  s " + s +" error " + unityAdsError);
                ready = false;
            }

            @Override
            public void onUnityAdsClick(String s) {
            }

            @Override
            public void onUnityAdsPlacementStateChanged(String s, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            }
        });
        SdkLog.log("Video#unity start");
    }

    @Override
    public void load(final Ad.LoadListener listener, boolean forTriggerPlay) {
        // The flag only changes through SDK callbacks, so the SDK is asked directly as well, and
        // either check is enough; every branch calls the listener synchronously.
        if (ready) {
            listener.onAdLoadSuccess(this);
        } else if (UnityAds.isReady()) {
            listener.onAdLoadSuccess(this);
        } else {
            listener.onAdLoadFails(this);
        }
    }

    @Override
    public void show(final Ad.ShowListener listener) {
        Activity activity = SdkEnv.getActivity();
        // With no ready ad or no current activity, nothing is shown and the listener gets no
        // callback at all.
        if (UnityAds.isReady() && activity != null) {
            // setListener puts this listener in place of the one from init, so later events,
            // readiness included, reach this show's ShowListener instead.
            UnityAds.setListener(new IUnityAdsExtendedListener() {
                @Override
                public void onUnityAdsReady(String s) {
                    SdkLog.log("Video#unity ok "  + s);
                    ready = true;
                }

                @Override
                public void onUnityAdsStart(String s) {
                    listener.onAdShow();
                    SdkLog.log("Video#unity show "  + s);
                }

                @Override
                public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                    ready = false;
                    SdkLog.log("Video#unity reward");
                    // Passes true when the finish state is SKIPPED and false for a completed or
                    // errored finish, then reports the close.
                    listener.onAdReward(finishState == UnityAds.FinishState.SKIPPED);
                    listener.onAdClosed();
                }

                @Override
                public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                    SdkLog.log("Video#unity error " + s);
                    ready = false;
                    listener.onAdShowFails();
                }

                @Override
                public void onUnityAdsClick(String s) {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onUnityAdsPlacementStateChanged(String s, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
                }
            });
            UnityAds.show(activity);
        }
    }

    @Override
    public boolean isLoaded() {
        return UnityAds.isReady();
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Activity activity) {

    }
}
