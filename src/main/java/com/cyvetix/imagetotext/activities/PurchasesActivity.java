/*
 * Draws two offer rows from TaskStore settings and PurchaseStore prices, sets up the billing
 * helper, and starts a purchase flow when an offer is tapped. Each flow gets an
 * OfferPurchaseListener that unlocks the product in TaskStore, redraws the offers and writes a
 * report row to ConversionStorage. onActivityResult hands results to the helper first, and the
 * helper is disposed and dropped with the activity.
 */
package com.cyvetix.imagetotext.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.IabResult;
import com.cyvetix.imagetotext.iab.Purchase;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;

/**
 * Shows the lifetime and business-extension offers. A tap starts the purchase flow (request codes
 * 202 and 207, as in MainActivity) and the result is recorded in TaskStore the way MainActivity's
 * purchase listeners do.
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * Holds the stored price tiers, ownership flags and the values written into report rows.
     */
    private TaskStore settings;
    private IabHelper billingHelper;
    /**
     * Kept so that a later tap can restart setup with the same listener.
     */
    private IabHelper.OnSetupFinishedListener setupListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        setTitle(R.string.upgrade);

        settings = new TaskStore(this);
        // The tiers are stored as text and parsed to pick the product ids, which then stay fixed
        // while the screen is open.
        final String lifetimeSku = FileUtils.getLifetimeProductId(Integer.parseInt(settings.getLifetimePriceTier()));
        final String extensionSku = FileUtils.getBusinessProductId(Integer.parseInt(settings.getBusinessPriceTier()));

        // Offers are drawn from stored state before billing starts, so they appear even if setup
        // fails.
        showOffers();

        billingHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        setupListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // nothing to query here: the offers only need setup to be done
            }
        };
        // A setup that throws only shows a toast; the screen stays, and launchPurchase tries setup
        // again on the next tap.
        try {
            billingHelper.startSetup(setupListener);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.purchases_lifetime_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code goes to launchPurchaseFlow and comes back through
                // onActivityResult to the helper.
                launchPurchase(lifetimeSku, 202, new OfferPurchaseListener(lifetimeSku, "lifetime"));
            }
        });
        findViewById(R.id.purchases_extension_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchase(extensionSku, 207, new OfferPurchaseListener(extensionSku, "extension"));
            }
        });
    }

    private void showOffers() {
        showOffer(settings.isPremium(), PurchaseStore.getInstance(this).getLifetimePrice(),
                findViewById(R.id.purchases_lifetime_offer),
                findViewById(R.id.purchases_lifetime_price),
                findViewById(R.id.purchases_lifetime_shopping_icon));
        showOffer(settings.isBusinessOwned(), PurchaseStore.getInstance(this).getExtensionPrice(),
                findViewById(R.id.purchases_extension_offer),
                findViewById(R.id.purchases_extension_price),
                findViewById(R.id.purchases_extension_shopping_icon));
    }

    /**
     * An owned offer shows "Owned" in place of its price and is no longer for sale (disabled). With
     * no known price, a shopping icon is shown instead of the price.
     */
    private void showOffer(boolean owned, String price, View offer, TextView priceView, ImageView shoppingIcon) {
        // Ownership wins over price: an owned offer shows its owned text even when a price is
        // known, and the disabled offer no longer starts a purchase when tapped.
        if (owned) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(R.string.purchases_owned);
            shoppingIcon.setVisibility(View.GONE);
            offer.setEnabled(false);
        } else if (price != null) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(price);
        } else {
            shoppingIcon.setVisibility(View.VISIBLE);
        }
    }

    /** Purchases only after setup has finished; otherwise setup restarts and the user tries later. */
    private void launchPurchase(String sku, int requestCode, IabHelper.OnPurchaseFinishedListener listener) {
        try {
            // setupDone is read directly; until it is true, a tap restarts setup and shows
            // service_unavailable.
            if (billingHelper != null && billingHelper.setupDone) {
                billingHelper.launchPurchaseFlow(this, sku, requestCode, listener, null);
            } else {
                if (billingHelper != null) {
                    billingHelper.startSetup(setupListener);
                }
                Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the result as MainActivity's lifetime and extension listeners do: a purchase of the
     * offered product, or response 7 (already owned), unlocks it; every other outcome is recorded
     * as a report row with result "0".
     */
    private class OfferPurchaseListener implements IabHelper.OnPurchaseFinishedListener {

        private final String sku;
        private final String product;

        OfferPurchaseListener(String sku, String product) {
            this.sku = sku;
            this.product = product;
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Response 7 unlocks without a report row; any other failure is reported as "0".
                if (result.getResponse() == 7) {
                    unlock();
                } else {
                    record("0");
                    // For the lifetime offer, every failure except response -1005 clears
                    // PurchaseStore's current task; the extension offer never touches it.
                    if (result.getResponse() != -1005 && product.equals("lifetime")) {
                        PurchaseStore.getInstance(PurchasesActivity.this).setCurrentTask(null);
                    }
                }
            } else if (purchase != null && sku.equals(purchase.getSku())) {
                record("1");
                unlock();
            } else {
                record("0");
                // Here the lifetime offer clears the current task with no response-code exception.
                if (product.equals("lifetime")) {
                    PurchaseStore.getInstance(PurchasesActivity.this).setCurrentTask(null);
                }
            }
        }

        private void unlock() {
            if (product.equals("lifetime")) {
                settings.setPremium(true);
            } else {
                settings.setBusinessOwned(true);
            }
            // Redraws both offers so the one just unlocked shows as owned and disabled.
            showOffers();
            Toast.makeText(PurchasesActivity.this, FileUtils.getPurchaseTitle(sku, PurchasesActivity.this), Toast.LENGTH_LONG).show();
        }

        private void record(String purchased) {
            // Twelve fields are stored in this order: "ImagetoText", settings values, the product,
            // "purchasesScreen", how many tasks PurchaseStore holds, the outcome, then more
            // settings values.
            String tasksInQueue = String.valueOf(PurchaseStore.getInstance(PurchasesActivity.this).getTasks().size());
            new ConversionStorage(PurchasesActivity.this).record("ImagetoText", settings.getAppId(), settings.getLocale(),
                    settings.getRegion(), product, settings.getPriceTier(), "purchasesScreen", tasksInQueue, purchased,
                    settings.getCurrency(), settings.getPurchaseToken(), settings.getOrderId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // let the billing helper handle its own results
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception e) {
            // disposing is best effort; the activity is going anyway
        }
        // Nulled so the null checks in launchPurchase and onActivityResult find no helper once it
        // is disposed.
        billingHelper = null;
    }
}
