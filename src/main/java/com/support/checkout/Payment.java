/*
 * Wraps an in-app billing client behind the PaymentProvider interface. init maps configured bill
 * ids to skus and starts the client's setup. On success it queries inventory to build a JSON price
 * table and a per-bill SkuDetails cache. checkout records a tracking event, then launches a
 * consumable or non-consumable purchase flow. That flow's result may be verified against a
 * configured URL before the listener hears of success or failure, and verified consumable
 * purchases are then consumed. restore queries owned purchases and verifies each one the same way.
 * checkout, restore, onActivityResult and dispose use the config and billing client that init
 * sets, so init has to run first.
 */
package com.support.checkout;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.support.checkout.billing.BillingClient;
import com.support.checkout.billing.BillingResult;
import com.support.checkout.billing.Inventory;
import com.support.checkout.billing.Purchase;
import com.support.checkout.billing.SkuDetails;
import com.support.google.CryptoUtil;
import com.support.google.SdkManager;
import com.support.google.pay.PaymentListener;
import com.support.google.pay.PaymentProvider;
import com.support.google.stats.Tracker;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Payment implements PaymentProvider {
    /**
     * Held weakly so the provider does not keep an Activity alive; launchPurchase throws if the
     * reference has been cleared, and setActivity replaces it.
     */
    private WeakReference<Activity> activityRef;
    BillingClient billing;
    /**
     * Price table as JSON keyed by bill id; it stays "{}" until the inventory query started by
     * init succeeds.
     */
    private String billJson = "{}";
    /**
     * Set only after both billing setup and the first inventory query succeed; isAvailable returns
     * it.
     */
    private boolean paid;
    /**
     * Keyed by numeric bill id and filled only for skus the inventory returned details for, so a
     * lookup can yield null even for a configured bill.
     */
    private SparseArray<SkuDetails> skuCache = new SparseArray<>();
    /**
     * Reverse map from sku to bill id (the config.bills key parsed as an int), used to report
     * restore and verification results by bill id; if two bills share a sku, the entry iterated
     * last wins.
     */
    HashMap<String, Integer> skuIds = new HashMap<>();
    private SdkManager.PaymentConfig config;

    /**
     * Skus of bills marked consumable go into subscriptionSkus, all others into productSkus; they
     * are passed as the two sku groups of queryInventory, and restore consumes only purchases from
     * the first group.
     */
    private ArrayList<String> subscriptionSkus = new ArrayList<>();
    private ArrayList<String> productSkus = new ArrayList<>();

    @Override
    public void init(Activity activity, SdkManager.PaymentConfig payConfig, final PaymentListener payListener) {
        // A null listener fails fast here, before any state is set, because every later outcome is
        // reported only through it.
        if (payListener == null) {
            throw new RuntimeException("pay listener is empty");
        }

        this.activityRef = new WeakReference<>(activity);

        this.config = payConfig;

        for (Map.Entry<String, SdkManager.PaymentConfig.Bill> entry : this.config.bills.entrySet()) {
            SdkManager.PaymentConfig.Bill skuDetail = entry.getValue();
            // A bill key that is not a decimal integer makes parseInt throw, which aborts init
            // before the billing client exists, leaving billing null for the other methods.
            this.skuIds.put(skuDetail.sku, Integer.parseInt(entry.getKey()));
            if (skuDetail.consumable) {
                this.subscriptionSkus.add(skuDetail.sku);
            } else {
                this.productSkus.add(skuDetail.sku);
            }
        }

        // The client is built from the application context, so it does not hold the Activity
        // passed in.
        this.billing = new BillingClient(activity.getApplicationContext(), this.config.publicKey);
        this.billing.setDebug(SdkLog.debug());

        this.billing.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    try {

                        // Queries both sku groups; the first argument is true here and false in
                        // restore.
                        Payment.this.billing.queryInventory(true, Payment.this.subscriptionSkus, Payment.this.productSkus, new BillingClient.InventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                if (result.isSuccess()) {
                                    Payment.this.paid = true;
                                    // The JSON is assembled by hand as "id":{skuinfo} pairs
                                    // separated by commas; the trailing comma is trimmed below.
                                    StringBuffer json = new StringBuffer("{");
                                    for (Map.Entry<String, SdkManager.PaymentConfig.Bill> entry : Payment.this.config.bills.entrySet()) {
                                        SdkManager.PaymentConfig.Bill skuDetail = entry.getValue();
                                        try {
                                            SkuDetails skuDetails = inventory.getSkuDetails(skuDetail.sku);

                                            // Skus with no details in the inventory are left out
                                            // of both the JSON and skuCache, so getSkuInfo returns
                                            // null for them.
                                            if (skuDetails != null) {
                                                json.append("\"");
                                                json.append(entry.getKey());
                                                json.append("\":");
                                                json.append(toSkuInfo(skuDetails).toJson());
                                                json.append(",");
                                                Payment.this.skuCache.put(Integer.parseInt(entry.getKey()), skuDetails);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Removes the trailing comma: with one priced bill "1" the
                                    // buffer ends in "...}," and becomes "...}" before the brace
                                    // is appended; if no sku had details the buffer is just "{"
                                    // and the result is "{}".
                                    int n = json.length() - 1;
                                    if (json.lastIndexOf(",") == n) {
                                        json.deleteCharAt(n);
                                    }
                                    json.append("}");
                                    Payment.this.billJson = json.toString();
                                    // The listener hears that the system is valid before it
                                    // receives the price table.
                                    payListener.onPaymentSystemValid();
                                    payListener.onReceiveBillPrices(Payment.this.billJson);
                                } else {
                                    payListener.onPaymentSystemError(result.getResponse(), result.getMessage());
                                }
                            }
                        });
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                        // A thrown error has no billing response code, so the exception's hash
                        // code is passed in its place.
                        payListener.onPaymentSystemError(e.hashCode(), e.getMessage());
                    }
                } else {
                    payListener.onPaymentSystemError(result.getResponse(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forwards the result to the billing client, which invokes the purchase listener set
            // up in launchPurchase; failures are only logged and tracked, so no PaymentListener
            // callback fires for them.
            this.billing.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            Tracker.getInstance().trackEvent("payment-fails?", "requestCode " + requestCode + " resultCode " + resultCode, e.getMessage(), 0);
        }
    }

    @Override
    public void dispose() {
        try {
            this.billing.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no verifyUrl the callback runs at once, on the calling thread. Otherwise the purchase
     * is posted to the URL and the decrypted reply decides. Any failure on the way (building the
     * request, transport, decrypting or parsing) chooses onRejected or onVerified by
     * config.rejectOnVerifyError.
     */
    private void verifyPurchase(final Purchase purchase, final PaymentCallback callback) {
        if (TextUtils.isEmpty(this.config.verifyUrl)) {
            callback.onVerified();
        } else {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("uuid", SdkEnv.getUUID());
                try {
                    // If the sku is not in skuIds, unboxing the null throws; if the bill has no
                    // cached details, getSkuInfo returns null and toJson throws. In either case
                    // the exception message is sent as sku_json instead.
                    map.put("sku_json", URLEncoder.encode(getSkuInfo((int) this.skuIds.get(purchase.getSku())).toJson()));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    map.put("sku_json", URLEncoder.encode(e2.getLocalizedMessage()));
                }
                map.put("packageName", SdkEnv.env().packageName);
                map.put("jsonData", URLEncoder.encode(purchase.getOriginalJson()));
                map.put("signature", URLEncoder.encode(purchase.getSignature()));
                // The reply body arrives as a file path in onSuccess and is read back from that
                // file.
                SdkCache.cache().requestUrl(-1, this.config.verifyUrl, map, false, new SdkCache.CacheCallback() {
                    @Override
                    public void onSuccess(int statusCode, final String path) {
                        // The reply is decoded and the callback invoked inside a Runnable handed
                        // to SdkEnv.post, as is the failure path below.
                        SdkEnv.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String json = CryptoUtil.decrypt(SdkCache.readText(new FileInputStream(path)), "DECRYPTION_KEY_PLACEHOLDER");
                                    // Only a status of exactly 1 counts as verified; a missing
                                    // status reads as 0 through optInt and rejects the purchase.
                                    if (new JSONObject(json).optInt("status") == 1) {
                                        callback.onVerified();
                                    } else {
                                        callback.onRejected();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An unreadable or undecryptable reply follows the same
                                    // rejectOnVerifyError policy as a failed request.
                                    if (Payment.this.config.rejectOnVerifyError) {
                                        callback.onRejected();
                                    } else {
                                        callback.onVerified();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        SdkEnv.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Payment.this.config.rejectOnVerifyError) {
                                    callback.onRejected();
                                } else {
                                    callback.onVerified();
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Errors while building the request, such as a null signature reaching URLEncoder,
                // also fall back to the rejectOnVerifyError policy.
                if (this.config.rejectOnVerifyError) {
                    callback.onRejected();
                } else {
                    callback.onVerified();
                }
            }
        }
    }

    @Override
    public void checkout(final int bill, final PaymentListener listener) {
        try {
            // An unknown bill gives null here; tracking then fails inside the inner catch, and
            // launchPurchase throws on skuDetail, which the outer catch reports as onPaymentFail.
            final SdkManager.PaymentConfig.Bill skuDetail = this.config.bills.get(String.valueOf(bill));
            try {
                SkuDetails skuDetails = this.skuCache.get(bill);
                if (skuDetails != null) {
                    String price = skuDetails.getPrice();
                    // The greedy pattern spans from the first digit to the last: "€0.99" yields
                    // "0.99" and tracks 0.99, while "$1,234.99" yields "1,234.99", which
                    // parseFloat rejects, so that checkout is not tracked.
                    Matcher m = Pattern.compile("(\\d+.*\\d*)").matcher(price);
                    if (m.find()) {
                        price = m.group();
                    }

                    Tracker.getInstance().trackCheckout(skuDetails.getCurrency(), true, Float.parseFloat(price), skuDetail.sku);
                } else {
                    // Without cached details the configured price is tracked with currency "USD"
                    // and the flag false.
                    Tracker.getInstance().trackCheckout("USD", false, skuDetail.price, skuDetail.sku);
                }
            } catch (Error | Exception e) {
                e.printStackTrace();
            }
            // A cleared activity reference yields null here, so launchPurchase throws and the
            // listener gets onPaymentFail.
            launchPurchase(this.activityRef.get(), bill, skuDetail, listener);
        } catch (Exception e2) {
            e2.printStackTrace();
            SdkLog.log("Payment#checkout error: " + e2.getMessage() + " \nbill: " + bill);
            if (listener != null) {
                listener.onPaymentFail(bill);
            }
        }
    }

    /**
     * Builds one PurchaseListener that maps the flow's result to a single PaymentListener outcome,
     * then starts the flow matching the bill's consumable flag with its own request code. Throws
     * on a null activity, and throws on a null skuDetail when it reads consumable at the end.
     */
    private void launchPurchase(Activity activity, final int bill, final SdkManager.PaymentConfig.Bill skuDetail, final PaymentListener listener) throws Exception {
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }
        SdkLog.log("Payment#checkout launch... " + bill);
        BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                // On success, verification is started and purchase tracking runs right after it.
                // When a verifyUrl is set, the verification answer arrives later, so tracking
                // happens regardless of that answer.
                if (result.isSuccess()) {
                    final Purchase purchase2 = purchase;
                    Payment.this.verifyPurchase(purchase2, new PaymentCallback() {
                        @Override
                        public void onVerified() {
                            // Success is reported before consumption; a consume failure is only
                            // logged, and the listener has already been told.
                            listener.onPaymentSuccess(bill);
                            if (skuDetail.consumable) {
                                try {
                                    Payment.this.billing.consume(purchase2, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onRejected() {
                            listener.onPaymentFail(bill);
                        }
                    });
                    try {
                        Payment.this.dismissProgress();
                        // A bill with no cached details makes getPrice throw here, so nothing is
                        // tracked, though the progress dialog has already been dismissed.
                        SkuDetails skuDetails = Payment.this.skuCache.get(bill);
                        String price = skuDetails.getPrice();
                        Matcher m = Pattern.compile("(\\d+.*\\d*)").matcher(price);
                        if (m.find()) {
                            price = m.group();
                        }

                        Tracker.getInstance().trackPurchase(skuDetail.sku, Float.parseFloat(price), skuDetails.getCurrency());
                        // Subscription tracking happens only for purchases whose item type is
                        // "subs", in addition to the purchase event above.
                        if ("subs".equals(purchase.getItemType())) {
                            Tracker.getInstance().trackSubscription(skuDetail.sku, purchase.getOrderId(), skuDetails.getCurrency(), Float.parseFloat(price));
                        }
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                } else if (result.getResponse() == -1005) {
                    listener.onPaymentCanceled(bill);
                } else if (result.getResponse() == 7) {
                    Payment.this.dismissProgress();
                    if (skuDetail.consumable) {
                        if (purchase != null) {
                            try {
                                Payment.this.billing.consume(purchase, null);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            Payment.this.restore(bill, listener);
                            return;
                        }
                    }
                    listener.onPaymentSuccess(bill);
                } else {
                    listener.onPaymentFail(bill);
                }
            }
        };
        if (skuDetail.consumable) {
            this.billing.launchConsumableFlow(activity, skuDetail.sku, 44975, purchaseListener);
        } else {
            this.billing.launchNonConsumableFlow(activity, skuDetail.sku, 44976, purchaseListener);
        }
    }

    /**
     * The progress dialog lives on the SdkManager singleton and is dismissed only if one is set.
     */
    private void dismissProgress() {
        if (SdkManager.getInstance().progress != null) {
            SdkManager.getInstance().progress.dismiss();
        }
    }

    @Override
    public void restore(final int bill, final PaymentListener listener) {
        boolean checkout_all = true;
        if (bill != -1) {
            checkout_all = false;
        }
        try {
            final ArrayList<String> subs;
            final ArrayList<String> products;
            if (checkout_all) {
                subs = this.subscriptionSkus;
                products = this.productSkus;
            } else {
                subs = new ArrayList<>();
                products = new ArrayList<>();
                SdkManager.PaymentConfig.Bill skuDetail = this.config.bills.get(String.valueOf(bill));
                if (skuDetail.consumable) {
                    subs.add(skuDetail.sku);
                } else {
                    products.add(skuDetail.sku);
                }
            }
            final boolean all = checkout_all;
            this.billing.queryInventory(false, subs, products, new BillingClient.InventoryListener() {
                // pendingCount counts owned first-group purchases whose verification has not yet
                // answered; purchases collects those verified, to be consumed together.
                int pendingCount = 0;
                ArrayList<Purchase> purchases = new ArrayList<>();

                // Consumes the collected purchases once every pending verification has finished.
                final synchronized void addPending(int add) {
                    // The method is synchronized, so each count change and the zero check happen
                    // under one lock. With two owned consumables the count goes 2, 1, 0, and
                    // consumeAll runs once with only the verified ones. If no first-group sku is
                    // owned, addPending is never called and nothing is consumed.
                    this.pendingCount += add;
                    if (this.pendingCount <= 0) {
                        try {
                            Payment.this.billing.consumeAll(this.purchases, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onQueryInventoryFinished(BillingResult result, final Inventory inventory) {
                    if (result.isSuccess()) {
                        // The first pass only counts owned purchases, before any verification
                        // starts; otherwise a callback that answers at once (no verifyUrl) would
                        // bring the count to zero after the first purchase and consume too early.
                        Iterator it = subs.iterator();
                        boolean hasSubs = false;
                        while (it.hasNext()) {
                            final String sku = (String) it.next();
                            final int skuId = ((Integer) Payment.this.skuIds.get(sku)).intValue();
                            if (inventory.hasPurchase(sku)) {
                                this.pendingCount++;
                                hasSubs = true;
                            } else if (!all) {
                                // Unowned skus are reported as failures only when a single bill is
                                // being restored; in restore-all mode they are skipped silently.
                                listener.onPaymentFail(skuId);
                            }
                        }

                        it = subs.iterator();
                        while (it.hasNext()) {
                            final String sku = (String) it.next();
                            final int skuId = ((Integer) Payment.this.skuIds.get(sku)).intValue();
                            if (inventory.hasPurchase(sku)) {
                                Payment.this.verifyPurchase(inventory.getPurchase(sku), new PaymentCallback() {
                                    @Override
                                    public void onVerified() {
                                        // The purchase is added before the decrement, so the call
                                        // that reaches zero includes it in consumeAll.
                                        purchases.add(inventory.getPurchase(sku));
                                        addPending(-1);
                                        listener.onPaymentSuccess(skuId);
                                    }

                                    @Override
                                    public void onRejected() {
                                        // A rejected purchase still lowers the count but is never
                                        // added, so it is not consumed.
                                        addPending(-1);
                                        if (!all) {
                                            listener.onPaymentFail(skuId);
                                        }
                                    }
                                });
                            }
                        }

                        // Second-group purchases are verified and reported but never consumed;
                        // owning one also counts toward hasSubs.
                        Iterator it2 = products.iterator();
                        while (it2.hasNext()) {
                            final String sku = (String) it2.next();
                            final int skuId = ((Integer) Payment.this.skuIds.get(sku)).intValue();
                            if (inventory.hasPurchase(sku)) {
                                Payment.this.verifyPurchase(inventory.getPurchase(sku), new PaymentCallback() {
                                    @Override
                                    public void onVerified() {
                                        listener.onPaymentSuccess(skuId);
                                    }

                                    @Override
                                    public void onRejected() {
                                        if (!all) {
                                            listener.onPaymentFail(skuId);
                                        }
                                    }
                                });
                                hasSubs = true;
                            } else if (!all) {
                                listener.onPaymentFail(skuId);
                            }
                        }

                        // In restore-all mode, owning nothing yields one onPaymentFail with bill
                        // -1 rather than one failure per sku.
                        if (all && !hasSubs) {
                            listener.onPaymentFail(bill);
                            return;
                        }
                        return;
                    }
                    // A failed inventory query reports the requested bill, which is -1 in
                    // restore-all mode.
                    listener.onPaymentFail(bill);
                }
            });
        } catch (Exception e) {
            listener.onPaymentFail(bill);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public String getBillPrices() {
        return this.billJson;
    }

    @Override
    public boolean isAvailable() {
        return this.paid;
    }

    @Override
    public PaymentProvider.SkuInfo getSkuInfo(int bill) {
        try {
            SkuDetails skuDetails = this.skuCache.get(bill);
            if (skuDetails == null) {
                return null;
            }
            return toSkuInfo(skuDetails);
        } catch (Error | Exception e) {
            return null;
        }
    }

    @NonNull
    private PaymentProvider.SkuInfo toSkuInfo(final SkuDetails skuDetails) {
        return new PaymentProvider.SkuInfo() {
            @Override
            public String getSku() {
                return skuDetails.getSku();
            }

            @Override
            public String getType() {
                return skuDetails.getType();
            }

            @Override
            public String getPrice() {
                return skuDetails.getPrice();
            }

            @Override
            public long getPriceAmountMicros() {
                return skuDetails.getPriceAmountMicros();
            }

            @Override
            public String getCurrency() {
                return skuDetails.getCurrency();
            }

            @Override
            public String getTitle() {
                return skuDetails.getTitle().trim();
            }

            @Override
            public String getDescription() {
                return skuDetails.getDescription().trim();
            }

            @Override
            public String toJson() {
                // price_amount is micros divided by one million as a float: 990000 micros gives
                // 0.99. The other values are inserted into the JSON text as they are.
                return "{\"id\":\"" + getSku() + "\", \"type\":\"" + getType() + "\", \"price\":\"" + getPrice() + "\", \"price_amount\":" + (((float) getPriceAmountMicros()) / 1000000.0f) + ", \"currency\":\"" + getCurrency() + "\", \"title\":\"" + getTitle() + "\", \"desc\":\"" + getDescription() + "\"}";
            }
        };
    }

    /**
     * Each path through verifyPurchase ends in exactly one of these two calls.
     */
    interface PaymentCallback {
        void onRejected();

        void onVerified();
    }
}
