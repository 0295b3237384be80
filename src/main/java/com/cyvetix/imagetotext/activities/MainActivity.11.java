package com.cyvetix.imagetotext.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import shared.client.data.storage.ConversionStorage;

import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.Inventory;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    private TextView statusText;
    private RecyclerView recyclerView;
    private LinearLayout emptyStateView;
    private FrameLayout bannerContainer;
    private AlertDialog cameraDialog;
    private AlertDialog errorDialog;
    private IabHelper billingHelper2;
    private TaskStore settings;
    private ProductInfo billingHelper;
    private ProductInfo businessPurchase;

    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // read returns -1 only at end of stream, and only the first len bytes are copied because
        // the rest of the buffer may still hold bytes from an earlier pass. The stream is read
        // fully into memory and is not closed here.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    //reports the lifetime purchase once if pending, loads the product prices from the inventory,
    //then shows the purchase dialog when it is due and the activity is still alive
    @SuppressLint("StaticFieldLeak")
    private class PurchaseCheckTask extends AsyncTask<Inventory,Void,Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Inventory... voids) {

            // Expects execute to be given one Inventory; voids[0] is used throughout.
            if (settings.isPurchaseReportPending()) {
                String deviceName = FileUtils.getDeviceName();

                String resourceId = String.valueOf(Build.VERSION.SDK_INT);

                String purchaseTime = voids[0].getProduct("com.cyvetix.imagetotext.lifetime").getPurchaseTime();

                // Skips the save when the purchase time is null, empty or a single space.
                if (purchaseTime != null && !purchaseTime.equals("") && !purchaseTime.equals(" ")) {
                    ConversionStorage storage = new ConversionStorage(MainActivity.this);

                    storage.save("ImagetoText", FileUtils.encode(deviceName, MainActivity.this),
                            FileUtils.encode(resourceId, MainActivity.this),
                            FileUtils.encode(purchaseTime, MainActivity.this));
                }
                // Cleared even when the save was skipped, so the purchase is reported at most once
                // per pending flag.
                settings.setPurchaseReportPending(false);
            }

            // A non-numeric tier or a product missing from the inventory is only logged. The
            // lifetime price is stored before the business product is read, so it can be stored
            // alone.
            try {
                if (settings.isRemotePricingEnabled()) {
                    String value = FileUtils.lifetimeSkuForTier(Integer.parseInt(settings.getLifetimePriceTier()));
                    billingHelper = voids[0].getProduct(value);
                    String value2 = FileUtils.businessSkuForTier(Integer.parseInt(settings.getBusinessPriceTier()));
                    businessPurchase = voids[0].getProduct(value2);
                }
                else {
                    billingHelper = voids[0].getProduct("com.cyvetix.imagetotext.lifetime_10");
                    businessPurchase = voids[0].getProduct("com.cyvetix.imagetotext.businessextension_10");
                }
                com.cyvetix.imagetotext.model.PurchaseStore.getInstance(MainActivity.this).setLifetimePrice(billingHelper.getPrice());
                com.cyvetix.imagetotext.model.PurchaseStore.getInstance(MainActivity.this).setBusinessPrice(businessPurchase.getPrice());
            }

            catch (Exception e) {
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread after the inventory work. The isDestroyed check keeps the
            // dialog from opening on an activity that is already gone.
            if ((settings.isPurchasePromptDue()) && (!settings.isPurchased()) && (!settings.isPurchasePromptShown()) &&
                    (!isDestroyed())) {
                showNewPurchaseDialog();
            }
        }
    }

}
