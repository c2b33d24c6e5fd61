/*
 * Forwards a click on a banner icon view to a DeliciousBanner.BannerItemListener, together with
 * the JSON item that the view was made for.
 */
package com.norvomex.ads.promote.delicious;

import android.view.View;

import org.json.JSONObject;

class BannerIconClickListener implements View.OnClickListener {
    final DeliciousBanner.BannerItemListener listener;
    final JSONObject item;

    BannerIconClickListener(DeliciousBanner.BannerItemListener listener, JSONObject item) {
	this.listener = listener;
	this.item = item;
    }

    @Override
    public void onClick(View v) {
	listener.onItemClick(v, item);
    }
}
