/*
 * Builds a horizontally scrolling promotion banner and places it over the activity's root window
 * view. showBanner reads the banner config from PromoteConfig or, failing that, from a bundled
 * JSON asset. It then calls createBannerView, which decodes bitmaps through a static per-file
 * cache and adds one inflated item per promoted app whose gif creative is already cached. Each
 * item starts its own asynchronous creative lookup. The finished view is tagged, so a second
 * showBanner call is ignored and removeBanner can find the view. An item click either fires an
 * event with the cached banner path or opens the promoted app.
 */
package com.norvomex.ads.promote.delicious;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.resources.ResourceIds;
import app.resources.ResourceLayouts;

import com.norvomex.IvySdk;
import com.norvomex.IvyUtils;
import com.norvomex.core.adapter.AdAdapter;
import com.norvomex.core.promote.PromoteConfig;
import com.norvomex.event.EventCenter;
import com.norvomex.logging.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class DeliciousBanner {
	
    /**
     * Static, so it is shared by every call for the life of the class. It is keyed by asset file
     * name, and an entry is removed only when the cached bitmap turns out to be null or recycled.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
    /**
     * Reuses the cached bitmap unless it was recycled; a stale entry is dropped and the asset is
     * decoded again. Returns null if the asset can't be opened or decoded, and errors are printed
     * rather than thrown.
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
	
	// A null stream is allowed here, because Java skips closing a null resource; any stream that
	// was opened is closed on every exit path.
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
	
    
    /**
     * Relies on the decor view's root being a FrameLayout. The margins offset the banner from that
     * root's top-left corner, and the width and height are used exactly as given.
     */
    public static void showBanner(final AdAdapter callback, PromoteConfig configuration,
	    int marginLeft, int marginTop, int screenWidth, int bannerHeight) {
		
		final Activity activity = callback.getActivity();
		
		FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
		
		// The tag is the single-instance guard, and removeBanner looks up the same tag, so a
		// banner must be removed before another can be shown.
		if (root.findViewWithTag("giftbanner") != null) {
		    Log.w("Delicious", "Deliciouse banner already placed, ignore this call");
		    return;
		}
				
		JSONObject config = null;
		View bannerView;
		try {
			config = configuration.deliciousConfig;
			// The bundled asset is read only when PromoteConfig carries no config; a missing or
			// unparsable asset ends the call after logging.
			if (config == null) {
			    Log.w("Delicious", "No delicious config found in grid file, try to fetch from assets/delicious/delicious.json"); 
			    InputStream input = IvyUtils.openAsset(activity,"delicious/delicious.json"); 
			    if (input == null) {
				Log.w("Delicious", "delicious file not found in assets, forgot ?");
				return;
			    }
			    
			    try {
				config = new JSONObject(IvyUtils.readString(input));
			    } catch (Throwable ex) {
				Log.e("Delicious", "error parse deliciouse into json", ex);
				return;
			    }
			}
			

			if (!config.has("banner")) {
			    Log.w("Delicious","no delicious banner defined, show delicious banner is not possible");
			    return;
			}

			JSONObject banner_config = config.getJSONObject("banner");
			bannerView = createBannerView(callback.getActivity(), configuration, -1, banner_config, bannerHeight, new BannerItemListener() {

				// The promotion update and the click event are recorded first, so both happen
				// whichever of the two actions below follows.
				@Override
				public void onItemClick(View v, JSONObject item) {
					String pack = item.optString("package");
					IvySdk.updatePromoteData(pack, "delicious-icon");

					Bundle bundle = new Bundle();
					bundle.putString("promoteapp", pack);
					IvySdk.logEvent("click_delicious_icon", bundle);
					
					// Show the delicious banner when enabled and its creative is cached
					boolean displayGridBanner = IvySdk.getGridConfigBoolean("enable_delicious_banner", true);
					String bannerUrl = item.optString("delicious_banner");
										
					// optString gives "" rather than null for a missing key, so the empty check is
					// what rejects an item without delicious_banner. If building the event data
					// throws, control falls through and the app is opened instead.
					if (displayGridBanner && bannerUrl!=null && !"".equals(bannerUrl) && AdAdapter.isCreativeCached(bannerUrl)) {
						try {
						    String resPath = AdAdapter.getCachedCreativePath(bannerUrl); 
					    	JSONObject data = new JSONObject();
					    	data.put("package", pack);
					    	data.put("filePath", resPath);
					    	Logger.debug(DeliciousIcon.logTag, "Click delicious: " + pack);
					    	Logger.debug(DeliciousIcon.logTag, "Banner Res: " + resPath);
							// Returning here skips openPromoteApp, so a successful event replaces
							// opening the app.
							EventCenter.getInstance().fire(-505, data);
							return;
						} catch(Exception e) {
							e.printStackTrace();
						}
					} 

					IvyUtils.openPromoteApp(activity, pack, "delicious-icon");

				}
			});
			// createBannerView returns null only when the background bitmap can't be loaded.
			if (bannerView == null) {
			    Log.e("Delicious", "Not able to display the banner");
			    return;				
			}
			
		} catch (Exception e ){
			// Also catches JSON errors thrown inside createBannerView, such as a banner missing
			// "bg" or "iconFrameWidth"; nothing is added to the window in that case.
			e.printStackTrace();
			return;
		}

		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, bannerHeight);
		
	    params.leftMargin = marginLeft;
	    params.topMargin = marginTop;
						
	    params.width = screenWidth;
	    params.height = bannerHeight;
		
		// The tag is set before adding, so the guard above sees this view on the next call.
		bannerView.setTag("giftbanner");
		root.addView(bannerView, params);
		
	}	
	
    /**
     * Click hook handed to createBannerView; it receives the clicked item view and the
     * promoted-app JSON that item was built from.
     */
    public interface BannerItemListener {
    	public void onItemClick(View v, JSONObject item);
    }
	
    /**
     * Sizes everything from the background image: config lengths are in background-image pixels
     * and are scaled by height divided by the bitmap height. Throws JSONException if "bg", "icon",
     * "iconFrameWidth", "iconFrameHeight" or "iconSpace" is absent.
     */
    public static View createBannerView(Activity activity, PromoteConfig promotion, int sdkPromVersion, JSONObject banner, float height, final BannerItemListener listener) throws Exception {
		HorizontalScrollView scrollContainer = new HorizontalScrollView(activity);
		
		Bitmap bitmap = loadCachedBitmap(activity,banner.getString("bg"));
		
		if( bitmap == null ) {
			IvySdk.debugToast("No banner bg found");
			return null;
	    } else {
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
			scrollContainer.setBackground(drawable);
		}
		
		// Example: with height 150 and a 300-pixel-tall background, hRatio is 0.5, so a
		// paddingLeft of 40 becomes 20 pixels. The results are truncated by the int casts.
		float hRatio = height/bitmap.getHeight();
		int paddingUp =  (int)(hRatio*banner.optInt("paddingUp", 0));
		int paddingLeft =  (int)(hRatio*banner.optInt("paddingLeft", 0));
		int paddingRight =  (int)(hRatio*banner.optInt("paddingRight", 0));
		
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation( LinearLayout.HORIZONTAL);
		scrollContainer.addView(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.setPadding(paddingLeft,paddingUp, paddingRight, 0);
		container.setClipToPadding(false);
		// The row starts 1000 pixels to the left and slides in over one second, overshooting
		// slightly before settling at 0.
		container.setTranslationX(-1000);
		container.animate().setDuration(1000).translationX(0).setInterpolator(new OvershootInterpolator()).start();
		
		JSONObject iconConf = banner.getJSONObject("icon");
		int iconFrameWidth = (int)(hRatio*banner.getInt("iconFrameWidth"));
		int iconFrameHeight = (int)(hRatio*banner.getInt("iconFrameHeight"));
		int iconSpace = (int)(hRatio*banner.getInt("iconSpace"));
		
		List<JSONObject> iconList = promotion.getPromoteApps(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		
		boolean hasCreatives = false;
		
		// Apps whose gificon is not cached yet are skipped entirely, so the row can hold fewer
		// items than iconList.
		for(final JSONObject creative : iconList) {
			if( !AdAdapter.isCreativeCached(creative.optString("gificon"))) {
				continue;
			}
			
			hasCreatives = true;
			View itemView = inflater.inflate(ResourceLayouts.delicious_icon, null);
            ImageView bgView = itemView.findViewById(ResourceIds.bg);
		    GifImageView gifImageView = itemView.findViewById(ResourceIds.gifImage);
		    // offsetX pads both left and right, and offsetY pads top and bottom. These values are
		    // not scaled by hRatio.
		    int padding = iconConf.optInt("offsetX", 0);
		    int paddingY = iconConf.optInt("offsetY", 0);
		    gifImageView.setPadding(padding, paddingY, padding, paddingY);
		    
		    String bgPath = iconConf.optString("bg");
		    if( bgPath!=null && !"".equals(bgPath)) {
				// Because of the cache, every item shares the same decoded icon background bitmap.
				bitmap = loadCachedBitmap(activity,bgPath);
				if( bitmap!=null ) {
				    bgView.setImageBitmap(bitmap);
				}
		    }
			
		    try {
		    	// The GIF arrives later: CreativeCallback posts it to the UI thread once the path
		    	// is ready, so until then the item shows only its background.
		    	IvySdk.getCreativePath(creative.optString("gificon"), new CreativeCallback(activity, gifImageView));
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
		    
		    
		    itemView.setOnClickListener(new BannerIconClickListener(listener, creative));
		    
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconFrameWidth, iconFrameHeight);
		    // iconSpace is applied as a right margin, so the last item also keeps that gap.
		    params.rightMargin = iconSpace;
		    
		    container.addView(itemView,params);
		}
			
		// With no cached creatives the view is still returned but set to GONE. showBanner still
		// adds it, so its tag blocks later showBanner calls until removeBanner runs.
		if(!hasCreatives) {
			scrollContainer.setVisibility(View.GONE);
		} else {
			scrollContainer.setVisibility(View.VISIBLE);
		}
		
		return scrollContainer;
    }
	
	
    /**
     * Does nothing when the activity is null or no tagged banner is present.
     */
    public static void removeBanner(AdAdapter callback) {
		
		Activity activity = callback.getActivity();
		if (activity==null) {
		    return ;
		}
		
		FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
		View icon = root.findViewWithTag("giftbanner");
		if (icon != null) {
		    root.removeView(icon);
		}
		
    }	
}
