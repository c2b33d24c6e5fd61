/*
 * Supplies native ad slots for the DFP network on top of BaseNative: init sets the display mode,
 * createNativeAd builds an express or plain ad object from the inherited adId, context and config,
 * and getAdView and releaseView choose how a view is produced and torn down for that mode. On
 * release, express views are detached from their parent here, while other views go through the
 * base class.
 */
package com.support.dfp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.support.google.Config;
import com.support.google.ads.BaseNative;
import com.support.google.ads.NativeAd;

public class Native extends BaseNative {
    /**
     * Set only in init and read by createNativeAd and getAdView, so init must run before either of
     * them.
     */
    private boolean expressEnabled;
    @Override
    public void init(Context activity, Config.AdGroup.AdItem ad) {
        super.init(activity, ad);
        // the configured flag is read, but express ads are always used
        boolean express = ((Config.NativeGroup.NativeItem) ad).express;
        expressEnabled = true;
    }

    @Override
    protected NativeAd createNativeAd() {
        if (expressEnabled) {
            return new DfpExpressNativeAd(adId, context, (Config.NativeGroup.NativeItem) config);
        }
        return new DfpNativeAd(adId, context, (Config.NativeGroup.NativeItem) config);
    }

    @Override
    public void releaseView(View target) {
        if (target instanceof NativeExpressAdView) {
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null) {
                parent.removeView(target);
                // Resets the detached express view to wrap-content so that sizing from its old
                // parent does not carry over when it is added to a new container.
                target.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            super.releaseView(target);
        }
    }

    @Override
    public View getAdView(int real_index, NativeAd real_ad, NativeAd.Listener selfAdListener) {
        if (expressEnabled) {
            return super.getAdView(real_index, real_ad, selfAdListener);
        }
        return real_ad.getView();
    }
}
