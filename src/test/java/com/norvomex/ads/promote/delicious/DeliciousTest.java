/*
 * Robolectric tests drive the delicious promotion icon and banner through the view tree of a real
 * test activity. Each test initializes the SDK from a JSON string, fills the creative cache by
 * writing generated GIF files or by serving one from a local HTTP server, then shows a view and
 * finds it by tag. Click tests expect one of two outcomes: event -505 carrying the package and
 * cached banner path, or a store intent. The server field is shared so that tearDown can stop
 * whatever serve started.
 */
package com.norvomex.ads.promote.delicious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.resources.ResourceIds;

import com.norvomex.IvySdk;
import com.norvomex.IvyUtils;
import com.norvomex.core.adapter.AdAdapter;
import com.norvomex.core.promote.PromoteConfig;
import com.norvomex.creative.CreativeListener;
import com.norvomex.event.EventCenter;
import com.norvomex.event.EventListener;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class DeliciousTest {

    /**
     * Banner entry whose bg names an asset; one test replaces "banner_bg" so the bg path points at
     * an asset that does not exist.
     */
    static final String BANNER = "{\"bg\":\"delicious/banner_bg.png\",\"iconFrameWidth\":16,\"iconFrameHeight\":16,\"iconSpace\":4,\"icon\":{}}";

    Activity activity;
    AdAdapter adapter;
    FrameLayout root;
    /**
     * Stays null unless serve ran, which is why tearDown checks it before stopping.
     */
    HttpServer server;

    /**
     * A fresh activity and adapter per test; root is the decor view, where the shown icon and
     * banner are looked up by their tags.
     */
    @Before
    public void setUp() {
	activity = Robolectric.buildActivity(Activity.class).setup().get();
	adapter = new AdAdapter(activity);
	root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
    }

    @After
    public void tearDown() {
	if (server != null) {
	    server.stop(0);
	}
    }

    static String app(String pack) {
	return "{\"package\":\"" + pack + "\",\"gificon\":\"http://localhost/" + pack + ".gif\","
		+ "\"delicious_banner\":\"http://localhost/" + pack + "-banner.gif\"}";
    }

    /**
     * Feeds the same JSON to both SDK initialization and the config; calling it again
     * re-initializes, as the test with two grids does.
     */
    PromoteConfig start(String grid) throws Exception {
	JSONObject json = new JSONObject(grid);
	IvySdk.initialize(activity, json);
	return new PromoteConfig(json);
    }

    /**
     * Encodes an 8x8 RGB image as real GIF bytes, so decoding the cached file yields a bitmap and
     * a drawable.
     */
    static byte[] gif() throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", out);
	return out.toByteArray();
    }

    /**
     * Writes to the path AdAdapter derives from the URL, so isCreativeCached and the views treat
     * the creative as already downloaded; mkdirs is needed because the cache folder may not exist
     * yet.
     */
    static void cache(String url) throws Exception {
	File file = new File(AdAdapter.getCachedCreativePath(url));
	file.getParentFile().mkdirs();
	OutputStream out = new FileOutputStream(file);
	out.write(gif());
	out.close();
    }

    // serves body whole, or cut off in the middle of its chunked transfer
    String serve(final byte[] body, final boolean whole) throws Exception {
	// Port 0 lets the system choose a free port, which the returned URL then carries.
	server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", exchange -> {
	    // A length of 0 makes HttpServer use chunked transfer; throwing after the flush leaves
	    // that stream without its closing chunk, so the client sees a broken download instead of a
	    // complete one.
	    exchange.sendResponseHeaders(200, whole ? body.length : 0);
	    exchange.getResponseBody().write(body);
	    exchange.getResponseBody().flush();
	    if (!whole) {
		throw new IOException("connection cut");
	    }
	    exchange.close();
	});
	server.start();
	return "http://localhost:" + server.getAddress().getPort() + "/creative.gif";
    }

    /**
     * The banner's first child holds one child view per app that was shown.
     */
    ViewGroup bannerItems() {
	return (ViewGroup) ((ViewGroup) root.findViewWithTag("giftbanner")).getChildAt(0);
    }

    @Test
    public void iconShowsDownloadedCreativeAndIsRemoved() throws Exception {
	String url = serve(gif(), true);
	PromoteConfig config = start("{\"delicious\":{\"icon\":{}},\"promote\":[{\"package\":\"com.a\",\"gificon\":\"" + url + "\"}]}");

	DeliciousIcon.showIcon(adapter, config, 0, 0, 64, 64);

	View icon = root.findViewWithTag("gifticon");
	assertNotNull(icon);
	GifImageView gifView = (GifImageView) icon.findViewById(ResourceIds.gifImage);
	// Polls for up to ten seconds, sleeping 20 ms and idling the main looper each pass so
	// callbacks posted by the download can set the drawable.
	for (long end = System.currentTimeMillis() + 10000; gifView.getDrawable() == null && System.currentTimeMillis() < end; ) {
	    Thread.sleep(20);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	assertNotNull(gifView.getDrawable());
	assertTrue(AdAdapter.isCreativeCached(url));

	DeliciousIcon.removeIcon(adapter);
	assertNull(root.findViewWithTag("gifticon"));
    }

    @Test
    public void bannerShowsOneItemPerAppWithCachedIconAndIsRemoved() throws Exception {
	// Only com.a and com.c have cached icons, so two items are expected and com.b is left out.
	PromoteConfig config = start("{\"delicious\":{\"banner\":" + BANNER + "},\"promote\":[" + app("com.a") + "," + app("com.b") + "," + app("com.c") + "]}");
	cache("http://localhost/com.a.gif");
	cache("http://localhost/com.c.gif");

	DeliciousBanner.showBanner(adapter, config, 0, 0, 320, 50);

	assertEquals(2, bannerItems().getChildCount());
	assertNotNull(((GifImageView) bannerItems().getChildAt(0).findViewById(ResourceIds.gifImage)).getDrawable());

	DeliciousBanner.removeBanner(adapter);
	assertNull(root.findViewWithTag("giftbanner"));
    }

    @Test
    public void configFallsBackToAssets() throws Exception {
	// No "delicious" key at all, yet both views are expected, so their settings must come from the
	// bundled assets.
	PromoteConfig config = start("{\"promote\":[" + app("com.a") + "]}");
	cache("http://localhost/com.a.gif");

	DeliciousIcon.showIcon(adapter, config, 0, 0, 64, 64);
	DeliciousBanner.showBanner(adapter, config, 0, 0, 320, 50);

	assertNotNull(root.findViewWithTag("gifticon"));
	assertEquals(1, bannerItems().getChildCount());
    }

    @Test
    public void nothingPlacedWithoutItsEntryOrBannerBg() throws Exception {
	// An empty "delicious" object has neither an icon nor a banner entry, so nothing may be added.
	PromoteConfig config = start("{\"delicious\":{},\"promote\":[" + app("com.a") + "]}");
	DeliciousIcon.showIcon(adapter, config, 0, 0, 64, 64);
	DeliciousBanner.showBanner(adapter, config, 0, 0, 320, 50);
	assertNull(root.findViewWithTag("gifticon"));
	assertNull(root.findViewWithTag("giftbanner"));

	// The banner entry exists but its bg asset does not, which must also stop the banner.
	config = start("{\"delicious\":{\"banner\":" + BANNER.replace("banner_bg", "missing") + "},\"promote\":[" + app("com.a") + "]}");
	DeliciousBanner.showBanner(adapter, config, 0, 0, 320, 50);
	assertNull(root.findViewWithTag("giftbanner"));
    }

    @Test
    public void bitmapLoadsCloseTheirAssetStreams() throws Exception {
	String bg = "delicious/banner_bg.png";
	AssetManager assets = activity.getAssets();
	// The first loads set the baseline after any one-time asset opens; their bitmaps are recycled,
	// and later loads must leave mNumRefs at that value.
	DeliciousIcon.loadCachedBitmap(activity, bg).recycle();
	DeliciousBanner.loadCachedBitmap(activity, bg).recycle();
	int openRefs = ReflectionHelpers.getField(assets, "mNumRefs");

	assertNotNull(DeliciousIcon.loadCachedBitmap(activity, bg));
	assertNotNull(DeliciousBanner.loadCachedBitmap(activity, bg));
	assertEquals(openRefs, (int) ReflectionHelpers.getField(assets, "mNumRefs"));
    }

    @Test
    public void pickPromoteAppSkipsInstalledAndTooOftenClickedApps() throws Exception {
	// com.a is installed, so two apps remain. With a limit of 2, com.b is still picked after one
	// recorded click and skipped after two; com.c follows, and after two clicks on it no app is
	// left and null comes back.
	PromoteConfig config = start("{\"promote\":[" + app("com.a") + "," + app("com.b") + "," + app("com.c") + "]}");
	PackageInfo installed = new PackageInfo();
	installed.packageName = "com.a";
	shadowOf(activity.getPackageManager()).installPackage(installed);

	assertEquals(2, config.getPromoteApps(activity).size());
	assertEquals("com.b", config.pickPromoteApp(activity, 2).optString("package"));
	IvySdk.updatePromoteData("com.b", "delicious-icon");
	assertEquals("com.b", config.pickPromoteApp(activity, 2).optString("package"));
	IvySdk.updatePromoteData("com.b", "delicious-icon");
	assertEquals("com.c", config.pickPromoteApp(activity, 2).optString("package"));
	IvySdk.updatePromoteData("com.c", "delicious-icon");
	IvySdk.updatePromoteData("com.c", "delicious-icon");
	assertNull(config.pickPromoteApp(activity, 2));
    }

    @Test
    public void brokenDownloadFailsAndCachesNothing() throws Exception {
	// The served body is cut off, so the download must report failure.
	String url = serve(gif(), false);
	start("{}");
	final CountDownLatch failed = new CountDownLatch(1);

	IvySdk.getCreativePath(url, new CreativeListener() {
	    @Override
	    public void onCreativeReady(String creativePath) {
	    }

	    @Override
	    public void onCreativeFailed() {
		failed.countDown();
	    }
	});

	// Waits up to ten seconds for onCreativeFailed, then requires that no file was left at the
	// cache path.
	assertTrue(failed.await(10, TimeUnit.SECONDS));
	assertFalse(AdAdapter.isCreativeCached(url));
    }

    /**
     * The one-element array lets the anonymous listener hand back the last data for event -505; it
     * stays null if the event never fires.
     */
    Object[] listenFor505() {
	final Object[] received = new Object[1];
	EventCenter.getInstance().addEventListener(-505, new EventListener() {
	    @Override
	    public void onEvent(int eventId, Object data) {
		received[0] = data;
	    }
	});
	return received;
    }

    /**
     * Caches the icon creative first, so the icon gets its image with no download.
     */
    View showIcon(String grid) throws Exception {
	PromoteConfig config = start(grid);
	cache("http://localhost/com.a.gif");
	DeliciousIcon.showIcon(adapter, config, 0, 0, 64, 64);
	return root.findViewWithTag("gifticon");
    }

    /**
     * The referrer holds utm_source=delicious-icon, URL-encoded with %3D.
     */
    void assertStoreOpened(String pack) {
	Intent intent = shadowOf(activity).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, intent.getAction());
	assertEquals("market://details?id=" + pack + "&referrer=utm_source%3Ddelicious-icon", intent.getDataString());
    }

    /**
     * With the banner creative cached, the click must fire -505 with the package and cached path
     * and start no activity.
     */
    @Test
    public void iconClickFiresBannerEventWhenItsCreativeIsCached() throws Exception {
	Object[] received = listenFor505();
	View icon = showIcon("{\"delicious\":{\"icon\":{}},\"promote\":[" + app("com.a") + "]}");
	cache("http://localhost/com.a-banner.gif");

	icon.performClick();

	JSONObject data = (JSONObject) received[0];
	assertEquals("com.a", data.getString("package"));
	assertEquals(AdAdapter.getCachedCreativePath("http://localhost/com.a-banner.gif"), data.getString("filePath"));
	assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * First case: no banner creative is cached, so the click opens the store.
     */
    @Test
    public void iconClickOpensStoreWithoutCachedBannerOrWhenDisabled() throws Exception {
	Object[] received = listenFor505();
	showIcon("{\"delicious\":{\"icon\":{}},\"promote\":[" + app("com.a") + "]}").performClick();
	assertStoreOpened("com.a");

	// The old icon is removed first so the tag lookup finds the new one; the banner is now cached
	// but enable_delicious_banner is false, so the store opens and no event is sent.
	DeliciousIcon.removeIcon(adapter);
	cache("http://localhost/com.a-banner.gif");
	showIcon("{\"enable_delicious_banner\":false,\"delicious\":{\"icon\":{}},\"promote\":[" + app("com.a") + "]}").performClick();
	assertStoreOpened("com.a");
	assertNull(received[0]);
    }

    @Test
    public void bannerItemClickTakesTheSameFlow() throws Exception {
	Object[] received = listenFor505();
	PromoteConfig config = start("{\"delicious\":{\"banner\":" + BANNER + "},\"promote\":[" + app("com.a") + "," + app("com.b") + "]}");
	cache("http://localhost/com.a.gif");
	cache("http://localhost/com.b.gif");
	cache("http://localhost/com.b-banner.gif");
	DeliciousBanner.showBanner(adapter, config, 0, 0, 320, 50);

	bannerItems().getChildAt(0).performClick();
	assertStoreOpened("com.a");
	assertNull(received[0]);

	bannerItems().getChildAt(1).performClick();
	assertEquals("com.b", ((JSONObject) received[0]).getString("package"));
    }

    /**
     * checkActivities(true) makes a start fail when no activity resolves the intent; only a
     * browser is registered for the web URL, so the market intent fails and the https page must be
     * opened instead.
     */
    @Test
    public void storeFallsBackToWebPageWithoutStoreApp() throws Exception {
	String web = "https://play.google.com/store/apps/details?id=com.a&referrer=utm_source%3Ddelicious-icon";
	ResolveInfo browser = new ResolveInfo();
	browser.activityInfo = new ActivityInfo();
	browser.activityInfo.packageName = "com.browser";
	browser.activityInfo.name = "Browser";
	shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
	shadowOf(activity.getApplication()).checkActivities(true);

	IvyUtils.openPromoteApp(activity, "com.a", "delicious-icon");

	assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
