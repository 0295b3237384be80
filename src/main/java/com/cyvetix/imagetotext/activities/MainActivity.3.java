package com.cyvetix.imagetotext.activities;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import stats.tracking.core.storage.ConversionStorage;
import stats.tracking.core.sync.ConversionSync;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.Inventory;
import com.cyvetix.imagetotext.iab.IabResult;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.iab.Purchase;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.model.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static boolean openCvSupported;
    private TextView filesLabel;
    private TextView optionLabelLast;
    private String cachedPath;
    private String fileName;
    private boolean isDialogShown;
    private String mimeType;
    private boolean isBusy;
    private FrameLayout adContainer;
    private LinearLayout supportButton;
    private boolean lifetimeOwned;
    private boolean conversionLimitReached;
    private boolean isFreeUser;
    private Uri pendingUri;
    private FirebaseAnalytics analytics;
    private ProductInfo billingHelper;
    private ProductInfo businessPurchase;
    public IabHelper.OnQueryInventoryListener inventoryListener;
    private RecyclerView recyclerView;
    public IabHelper.OnPurchaseFinishedListener lifetimePurchaseListener;
    private CoordinatorLayout coordinatorLayout;
    private IabHelper.OnPurchaseFinishedListener extensionPurchaseListener;
    private AlertDialog cameraDialog;
    private AlertDialog errorDialog;
    private boolean firstRun;
    private TaskStore settings;
    private LinearLayout emptyStateView;
    private ImageView addButton;
    private IabHelper billingHelper2;
    private boolean iabSetupDone;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private ArrayList<String> productIds;
    private FrameLayout adLayout;
    private ImageView logoView;
    private FrameLayout cameraButton;
    private FrameLayout galleryButton;
    private TextView statusText;
    private TextView subtitleText;

    @Override
    @SuppressLint("RestrictedApi")
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Makes the overflow menu show its item icons
        if (!(menu == null || !menu.getClass().getSimpleName().equals("MenuBuilder"))) {
            try {
                Method declaredMethod = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", new Class[]{Boolean.TYPE});
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(menu, new Object[]{Boolean.valueOf(true)});
            } catch (Exception e) {
                Log.e(MainActivity.class.getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                toggleFabMenu();
                if (this.settings.isStoragePending()) {
                    checkFilesInDirectory2();
                    updateUI2();
                    this.settings.setStoragePending(false);
                    return;
                }
                return;
            case 201:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    this.settings.setStoragePending(true);
                    Toast.makeText(this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                    return;
                }
                checkFilesInDirectory2();
                this.settings.setStoragePending(false);
                updateUI2();
                return;
            case 203:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    startActivity(new Intent(this, TakePhotoActivity.class));
                    return;
                }
            case 204:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                this.pendingUri = null;
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                if (!this.settings.isFreeUser()) {
                    if (!this.settings.hasActivePurchase()) {
                        startActivityForResult(intent, 106);
                        return;
                    }
                }
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                startActivityForResult(intent, 101);
                return;
            case 205:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!openCvSupported) {
                    dispatchCameraIntent();
                } else if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
                        startActivity(new Intent(this, TakePhotoActivity.class));
                    } else {
                        final View inflate = LayoutInflater.from(this).inflate(R.layout.camera_dialog_info, null);
                        final AlertDialog create = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(inflate).setPositiveButton(getString(R.string.ok_i_understand), null).create();
                        create.setCancelable(false);
                        create.setCanceledOnTouchOutside(false);
                        create.show();
                        Button button = create.getButton(-1);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CAMERA"}, 203);
                                create.dismiss();
                            }
                        });
                    }
                } else {
                    startActivity(new Intent(this, TakePhotoActivity.class));
                }
                return;
            case 206:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    startActivity(new Intent(this, ScannerActivity.class));
                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Scanner"));
                    this.analytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Scanner", null, null));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log("MainActivity onStart()");
        this.firstRun = this.settings.isFirstRun();
        this.isFreeUser = this.settings.isFreeUser();
        collapseOptionMenu();
        registerReceivers();
        PurchaseStore.from(this).reload();
        if (FileUtils.markMissingFiles(PurchaseStore.from(this).getTasks())) {
            this.settings.rememberTask(PurchaseStore.from(this).getTasks());
            this.settings.refreshPending();
        }
        updateUI2();
        ConversionSync.syncConversions(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        unregisterReceivers();
    }

    private void handleClipData() {
        try {
            Intent intent = new Intent(getIntent());
            if (intent.getClipData() == null) {
                return;
            }
            if (!this.isFreeUser) {
                this.lifetimeOwned = this.settings.isLifetimeOwned();
                this.conversionLimitReached = this.settings.isConversionLimitReached();
            }
            if (this.isFreeUser || !this.conversionLimitReached || this.lifetimeOwned) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                    } else {
                        handleIncomingIntent(intent);
                    }
                } else {
                    handleIncomingIntent(intent);
                }
            } else {
                final Snackbar snackbar = Snackbar.make(this.coordinatorLayout, getString(R.string.one_conversion_at_a_time), -1);
                snackbar.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    }
                });
                snackbar.show();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void promptStoragePermission() {
        if (this.settings.isStoragePending()) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    checkFilesInDirectory2();
                    this.settings.setStoragePending(false);
                } else {
                    final View inflate = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                    final AlertDialog create = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(inflate).setPositiveButton(getString(R.string.ok_i_understand), null).create();
                    create.setCancelable(false);
                    create.setCanceledOnTouchOutside(false);
                    create.show();
                    Button button = create.getButton(-1);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 201);
                            create.dismiss();
                        }
                    });
                }
            } else {
                checkFilesInDirectory2();
                this.settings.setStoragePending(false);
            }
        }
        if (this.settings.hasPendingJobs()) {
            updatePendingJobs();
        }
    }

    private void logOpenCvSupport() {
        if (openCvSupported) {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "Yes"));
            this.analytics.logEvent("A_OpenCV", FileUtils.createBundle("Supported", "Yes", null, null));
            return;
        }
        Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "No"));
        this.analytics.logEvent("A_OpenCV", FileUtils.createBundle("Supported", "No", null, null));
    }

    private void initBilling() {
        this.billingHelper2 = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        this.purchaseListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        MainActivity.this.billingHelper2.queryInventoryAsync(true, MainActivity.this.productIds, MainActivity.this.inventoryListener);
                        return;
                    } catch (Exception unused) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
        };
        try {
            this.billingHelper2.startSetup(this.purchaseListener);
        } catch (Exception unused) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
        this.inventoryListener = new IabHelper.OnQueryInventoryListener() {
            @Override
            public void onInventoryQueried(IabResult result, Inventory inventory) {
                if (inventory != null) {
                    new PurchaseCheckTask().execute(new Inventory[]{inventory});
                }
                if (result.isFailure()) {
                    MainActivity.this.iabSetupDone = false;
                    new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                boolean queryInventoryAsync = inventory.hasPurchase("com.cyvetix.imagetotext.lifetime") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_a") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_b") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_push") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_1") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_2") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_3") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_4") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_5") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_6") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_7") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_8") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_9") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_10") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_11") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_12") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_13") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_14") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_15");
                if (queryInventoryAsync) {
                    MainActivity.this.settings.setLifetimeOwned(true);
                } else {
                    MainActivity.this.settings.setLifetimeOwned(false);
                }
                boolean queryInventoryAsync2 = inventory.hasPurchase("com.cyvetix.imagetotext.businessextension") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_a") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_b") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_push") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_1") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_2") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_3") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_4") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_5") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_6") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_7") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_8") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_9") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_10");
                if (queryInventoryAsync2) {
                    MainActivity.this.settings.setBusinessOwned(true);
                } else {
                    MainActivity.this.settings.setBusinessOwned(false);
                }
                if (MainActivity.this.iabSetupDone) {
                    MainActivity.this.iabSetupDone = false;
                    MainActivity.this.startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                }
            }
        };
        this.lifetimePurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionStorage conversionStorage = new ConversionStorage(MainActivity.this);
                String valueOf = String.valueOf(PurchaseStore.from(MainActivity.this).getTasks().size());
                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.billingHelper.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        MainActivity.this.handlePurchasedSku(MainActivity.this.billingHelper.getSku());
                        MainActivity.this.startConversion();
                    } else if (result.getResponse() == -1005) {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    } else {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                        PurchaseStore.from(MainActivity.this).setCurrentTask(null);
                    }
                } else if (purchase.getSku().equals(MainActivity.this.billingHelper.getSku())) {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "1", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.billingHelper.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                    MainActivity.this.handlePurchasedSku(MainActivity.this.billingHelper.getSku());
                    MainActivity.this.startConversion();
                } else {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    PurchaseStore.from(MainActivity.this).setCurrentTask(null);
                }
            }
        };
        this.extensionPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionStorage conversionStorage = new ConversionStorage(MainActivity.this);
                String valueOf = String.valueOf(PurchaseStore.from(MainActivity.this).getTasks().size());
                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.businessPurchase.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        MainActivity.this.handlePurchase(MainActivity.this.businessPurchase.getSku());
                    } else if (result.getResponse() == -1005) {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    } else {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    }
                } else if (purchase.getSku().equals(MainActivity.this.businessPurchase.getSku())) {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "1", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.businessPurchase.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                    MainActivity.this.handlePurchase(MainActivity.this.businessPurchase.getSku());
                } else {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", valueOf, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                }
            }
        };
    }

    private void buildProductIds() {
        this.productIds = new ArrayList<>();
        this.productIds.add("com.cyvetix.imagetotext.lifetime");
        this.productIds.add("com.cyvetix.imagetotext.lifetime_push");
        this.productIds.add("com.cyvetix.imagetotext.lifetime_a");
        this.productIds.add("com.cyvetix.imagetotext.lifetime_b");
        this.productIds.add("com.cyvetix.imagetotext.businessextension");
        this.productIds.add("com.cyvetix.imagetotext.lifetime_push");
        this.productIds.add("com.cyvetix.imagetotext.businessextension_a");
        this.productIds.add("com.cyvetix.imagetotext.businessextension_b");
        for (int i = 1; i < 16; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("com.cyvetix.imagetotext.lifetime_");
            sb.append(i);
            this.productIds.add(sb.toString());
        }
        for (int i2 = 1; i2 < 11; i2++) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("com.cyvetix.imagetotext.businessextension_");
            sb2.append(i2);
            this.productIds.add(sb2.toString());
        }
    }

}
