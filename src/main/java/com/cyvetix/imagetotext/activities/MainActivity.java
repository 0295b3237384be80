package com.cyvetix.imagetotext.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.a_2;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import external.library.core.api.ServiceClient;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity {

    private static boolean openCvSupported;

    // views
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout adLayout;
    private LinearLayout emptyStateView;
    private ImageView addButton;
    private FrameLayout adContainer;
    private ImageView logoView;
    private LinearLayout scannerRow, supportButton;
    private FrameLayout filesButton, cameraButton, galleryButton, scanDocButton;
    private TextView filesLabel, subtitleText, statusText, optionLabelLast;
    private RecyclerView recyclerView;
    private AlertDialog errorDialog;
    private AlertDialog progressDialog;
    private AlertDialog cameraDialog;

    private boolean lifetimeOwned;
    private boolean conversionLimitReached;
    private boolean isFreeUser;

    private TaskStore settings;

    private ArrayList<ConversionTask> selectedFiles;

    private a_2 remoteConfig;
    private FirebaseAnalytics analytics;

    private boolean hasPendingRetry = false;
    private int retryCount = 0;

    private String pendingFileName;
    private String targetType, assetKey;
    private String cameraImagePath;
    private String supportedFilesUrl;
    private boolean isDialogShown;
    private boolean isOfflineAlertShown;
    private boolean fromCameraFlag;
    private boolean firstRun, iabSetupDone, remoteFlag;

    // URI of the file waiting to be converted and whether it goes to PDF
    private Uri pendingUri;
    private boolean cropPending;

    private BroadcastReceiver refreshUiReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver uploadProgressReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver uploadInitReceiver;

    // billing
    private IabHelper billingHelper2;
    private ProductInfo productInfo;
    private ProductInfo secondProductInfo;
    public IabHelper.InventoryListener inventoryListener;
    public IabHelper.PurchaseListener purchaseListener;
    private IabHelper.PurchaseListener extraPurchaseListener;
    private IabHelper.ConsumeListener consumeListener;
    private ArrayList<String> productIds;

    private ServiceClient serviceClient;

    static {
        // This runs once, when the class loads, before any instance exists. The flag is static, so
        // every MainActivity shares one result.
        if (!OpenCVLoader.initDebug()) {
            openCvSupported = false;
        } else {
            openCvSupported = true;
        }
    }

    private void bindViews() {
        coordinatorLayout = findViewById(R.id.main_activity_root);
        emptyStateView = findViewById(R.id.tap_plus_info);
        addButton = findViewById(R.id.tap_info_button);
        adContainer = findViewById(R.id.fab_animated);
        logoView = findViewById(R.id.fab_animated_icon);
        scanDocButton = findViewById(R.id.fab_scan_doc);

        filesButton = findViewById(R.id.fab_device_file);
        cameraButton = findViewById(R.id.fab_mini_camera);
        galleryButton = findViewById(R.id.fab_mini_gallery);
        filesLabel = findViewById(R.id.file_on_device);
        subtitleText = findViewById(R.id.take_from_camera);
        statusText = findViewById(R.id.take_from_gallery);
        optionLabelLast = findViewById(R.id.scan_doc_text);
        adLayout = findViewById(R.id.main_activity_recycler_view_parent);
        recyclerView = findViewById(R.id.main_activity_recycler_view);
        supportButton = findViewById(R.id.tap_info_conversions);
        scannerRow = findViewById(R.id.scan_doc_fab_layout);

        adLayout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                collapseOptionMenu();
            }
        });

        // collapse menu when the info view is tapped while shown
        emptyStateView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                if (!(emptyStateView.getVisibility() == android.view.View.VISIBLE)) {
                    return;
                }

                collapseOptionMenu();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With a reversed layout, adapter item 0 is drawn at the bottom.
        layoutManager.setReverseLayout(true);
        // Stacking from the end keeps short lists anchored to the bottom instead of the top.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);

        // OPEN DIALOG ON ADD BUTTON CLICK
        adContainer.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // Only users who are not free re-read the flags, on every tap, so a purchase or
                // limit change made elsewhere shows up without restarting. Free users keep the
                // values they already hold.
                if (!isFreeUser) {
                    lifetimeOwned = settings.isLifetimeOwned();
                    conversionLimitReached = settings.isConversionLimitReached();
                }

                // The one-at-a-time limit blocks only users who are not free and have no lifetime
                // purchase.
                if (!isFreeUser && conversionLimitReached && !lifetimeOwned) {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    snackbar.setAction(getString(R.string.upgrade), new android.view.View.OnClickListener() {
                        public void onClick(android.view.View view) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    snackbar.show();
                    return;
                } else {
                    // Below API 23, storage permission is granted at install, so the menu opens
                    // without a runtime check.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        toggleFabMenu();
                        return;
                    }

                    // An explanation is shown before the system prompt. The menu does not open on
                    // this tap, even once permission is granted.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        android.view.LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        final View fileTypeDialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setView(fileTypeDialogView).setPositiveButton(getString(R.string.ok_i_understand), null)
                                .create();

                        // Back and outside taps are disabled, so the only way out is the button,
                        // which always requests the permission.
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        // getButton() returns the button only after show(). Replacing its listener
                        // here keeps the request in this handler.
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View view) {
                                // Request code 200 identifies this prompt when the permission
                                // result comes back.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                alertDialog.dismiss();
                            }
                        });
                    } else {
                        toggleFabMenu();
                        return;
                    }
                }
            }
        });
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * All six must be registered before this runs.
     */
    private void unregisterReceivers() {
        unregisterReceiver(refreshUiReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(uploadProgressReceiver);
        unregisterReceiver(uploadInitReceiver);
        unregisterReceiver(downloadProgressReceiver);
    }

    /**
     * Each request code is checked in its own if block rather than an else-if chain, so every
     * result still reaches the billing helper at the end.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // request code 101
        if (requestCode == 101) {
            // collapse menu
            collapseOptionMenu();

            // and intent is not null
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // handle incoming intent
                    handleIncomingIntent(data);
                }
            }
        }

        // request code 104
        if (requestCode == 104) {
            // collapse the menu
            collapseOptionMenu();
            if (resultCode == Activity.RESULT_OK) {

                if (selectedFiles != null && selectedFiles.size() > 0) {
                    // Only a single selection refreshes pendingUri and pendingFileName. With
                    // several files, both keep their earlier values, and the type comes from the
                    // first file.
                    if (selectedFiles.size() == 1) {
                        pendingUri = Uri.fromFile(new File(selectedFiles.get(0).getFilePath()));
                        pendingFileName = selectedFiles.get(0).getFileName();
                    }
                    onFileTypeSelected(selectedFiles.get(0).getFileType());
                }
            }
        }

        // Gallery (106) and camera (105) results are used only when they succeed with data. File
        // info is read before the result is handled.
        if (resultCode == Activity.RESULT_OK) {
            // request code 106
            if (requestCode == 106 && null != data) {
                readFileInfo(data.getData());
                handleGalleryResult(data.getData());
            }

            // request code 105
            if (requestCode == 105 && null != data) {
                readFileInfo(data.getData());
                handleCameraResult(data);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked. The success branch still
            // requires both data and the result to be present.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK && data != null && result != null) {
                // get the cropped image URI
                Uri resultUri = result.getUri();

                // create the new java object based on the cropped image file
                selectedFiles.clear();
                ConversionTask task = createConversionJob(resultUri);

                if (task != null) {
                    // add restored filename to the upload object
                    if (pendingFileName != null) {
                        // The name kept from before the crop replaces the one derived from the
                        // cropped file.
                        task.setFileName(pendingFileName);
                    }

                    // A null pendingUri means no conversion was chosen yet, so the user picks a
                    // type first. Otherwise the conversion code is set directly and the upload
                    // starts.
                    if (pendingUri == null) {
                        selectedFiles.add(task);
                        onFileTypeSelected(selectedFiles.get(0).getFileType());
                    } else {
                        if (pendingFileName != null) {
                            task.setFileName(pendingFileName);
                        }
                        // When cropPending is true the file goes to PDF. When it is false, it goes
                        // to text.
                        if (cropPending) {
                            // convert to PDF
                            task.setConversionCode("2PDF");
                            task.setConversionType("IMAGE_TO_PDF");
                        } else {
                            task.setConversionCode("CC-IMG2TXT");
                            task.setConversionType("IMAGE_TO_TEXT");
                        }

                        // add the file to the conversion chain and upload
                        selectedFiles.add(task);
                        startConversion();
                    }
                }
                // if the activity is in error
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        // let the billing helper handle its own results
        if (!billingHelper2.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // crashlytics
        Fabric.with(this, new Crashlytics());

        Crashlytics.log("MainActivity onCreate()");

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // get user info saved
        settings = new TaskStore(this);

        // get user selected files
        selectedFiles = PurchaseStore.getInstance(this).getTasks();

        // The free-user flag is read once here. The add button's listener relies on it for the
        // rest of this activity's life.
        isFreeUser = settings.isFreeUser();

        // get firebase remote config
        setupRemoteConfig();

        // google analytics
        analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");

        // update Google Play Flags
        updatePlayServicesFlag();

        buildProductIds();
        fetchFirebaseToken();
        // Views are bound after setContentView, and after settings exists, because the click
        // listeners read settings.
        bindViews();

        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            showRateDialog();
        }

        // file passed in by the launching intent
        String uploadFile = getIntent().getStringExtra("upload_file_intent");
        String uploadFileName = getIntent().getStringExtra("upload_file_name");
        if (uploadFile != null) {
            Uri uri = Uri.parse(uploadFile);

            // create the new java object based on the passed file
            selectedFiles.clear();
            ConversionTask task;
            if (uploadFileName != null) {
                task = buildConversion(uri, uploadFileName);
            } else {
                task = createConversionJob(uri);
            }

            // A null task means the URI could not be turned into a conversion, and nothing is
            // queued.
            if ( task != null ) {
                if (pendingUri == null) {
                    selectedFiles.add(task);
                    onFileTypeSelected(selectedFiles.get(0).getFileType());
                } else {
                    if (cropPending) {
                        // convert to PDF
                        task.setConversionCode("2PDF");
                        task.setConversionType("IMAGE_TO_PDF");
                    } else {
                        task.setConversionCode("CC-IMG2TXT");
                        task.setConversionType("IMAGE_TO_TEXT");
                    }

                    // add the file to the conversion chain and upload
                    selectedFiles.add(task);
                    startConversion();
                }
            }
            // The menu is collapsed whether or not a task was created.
            collapseOptionMenu();
        }

        promptStoragePermission();

        logOpenCvSupport();
        createReceivers();
        // Billing is initialized here because onActivityResult calls the helper unconditionally.
        initBilling();
        handleClipData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Crashlytics.log("MainActivity onDestroy()");
        super.onDestroy();

        // A failure while disposing is logged, so destroying the activity still finishes.
        try {
            if (billingHelper2 != null) {
                billingHelper2.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The field is nulled even if dispose failed, so the helper is never reused after destroy.
        billingHelper2 = null;
        // clear the shared instance
        PurchaseStore.setInstance((PurchaseStore) null);
    }

}
