// Stand-in for the Play billing helper (IabHelper). There is no billing service: setup succeeds, the inventory holds
// no purchases and no prices (the queried products are known, priceless, as the offers need their ids), and every
// purchase flow ends as cancelled (-1005) with no purchase, so the user stays unpaid.
// The only way to own something is the in-memory test hook grantPurchaseForTest(sku) (cleared by
// clearPurchasesForTest()); it is for tests only: no setting, file, intent or start path of the app calls it.
// A granted product carries the time of the grant as its purchase time.
// Callbacks are posted to the main thread, as the real helper answers later, not inside the call.
package com.cyvetix.imagetotext.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    private static final int USER_CANCELLED = -1005;
    private static final Map<String, Long> grantedForTest = new HashMap<>();

    public boolean setupDone;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    // Test hook only: makes the stand-in report sku as owned and let its purchase flow succeed.
    public static void grantPurchaseForTest(String sku) {
        synchronized (grantedForTest) {
            grantedForTest.put(sku, System.currentTimeMillis());
        }
    }

    // Test hook only: forgets every purchase granted by grantPurchaseForTest.
    public static void clearPurchasesForTest() {
        synchronized (grantedForTest) {
            grantedForTest.clear();
        }
    }

    private static boolean isGranted(String sku) {
        synchronized (grantedForTest) {
            return grantedForTest.containsKey(sku);
        }
    }

    private static Map<String, Long> grantedSkus() {
        synchronized (grantedForTest) {
            return new HashMap<>(grantedForTest);
        }
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(0));
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final OnQueryInventoryListener listener) {
        final Inventory inventory = new Inventory(grantedSkus(), querySkuDetails ? moreSkus : null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInventoryQueried(new IabResult(0), inventory);
                }
            }
        });
    }

    /**
     * There is no setup check here, unlike the real helper, which throws IllegalStateException
     * before setup is done.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        final boolean granted = isGranted(sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (granted) {
                    listener.onPurchaseFinished(new IabResult(0), new Purchase(sku));
                } else {
                    listener.onPurchaseFinished(new IabResult(USER_CANCELLED), null);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This is always false, unlike the real helper, which handles its own request code and
        // returns true.
        return false;
    }

    public void dispose() {
        setupDone = false;
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryListener {
        void onInventoryQueried(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }
}
