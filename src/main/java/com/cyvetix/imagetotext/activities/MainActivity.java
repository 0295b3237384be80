/*
 * Runs the main screen of a file-conversion app. It gathers input files from the floating add
 * menu, the overflow menu, a launching intent or shared clip data, lets the user choose a
 * conversion, and lists the stored conversions. Each incoming URI becomes a ConversionTask through
 * createConversionJob or buildConversion and is kept in selectedFiles. onFileTypeSelected then
 * opens a type dialog or the image cropper, and cropper, picker and camera results come back
 * through onActivityResult. startConversion writes the chosen tasks into the TaskStore held in
 * settings and into the shared PurchaseStore lists, then starts ConversionService or
 * PDFCreationJob, and updateUI rebuilds the list from settings. Broadcast receivers made in
 * onCreate, registered in onStart and unregistered in onStop push progress, completion and network
 * state into the list, while the IabHelper setup, the inventory query and PurchaseCheckTask keep
 * the premium and business flags and the shown prices current.
 */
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
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.util.ArrayList;
import org.opencv.android.OpenCVLoader;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;
import com.cyvetix.imagetotext.model.ConfigFlags;
import com.cyvetix.imagetotext.model.FileUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import android.annotation.SuppressLint;
import android.util.Log;
import androidx.annotation.NonNull;
import app.core.util.storage.ConversionStorage;
import stats.tracking.core.sync.ConversionSync;
import com.cyvetix.imagetotext.iab.Inventory;
import com.cyvetix.imagetotext.iab.IabResult;
import com.cyvetix.imagetotext.iab.Purchase;
import java.lang.reflect.Method;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.cyvetix.imagetotext.scanner.ImageScanner;
import java.io.FileNotFoundException;
import java.io.InputStream;
import common.conversion.core.service.ConversionService;
import com.cyvetix.imagetotext.model.ConversionAdapter;
import com.cyvetix.imagetotext.pdfCreation.PDFCreationJob;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.media.MediaScannerConnection;
import android.view.animation.RotateAnimation;
import androidx.core.app.ShareCompat;
import androidx.work.WorkManager;
import app.core.util.download.DownloadHelper;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.util.UUID;
import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;

/**
 * Nearly all fields are read and written from UI callbacks on the main thread. The exception is
 * PurchaseCheckTask.doInBackground, which assigns lifetimeProduct and businessProduct and writes
 * settings and the stored prices on an AsyncTask worker thread. The many mutable fields act as
 * working state passed between separate callbacks, such as a picker result and the crop result
 * that follows it.
 */
public class MainActivity extends AppCompatActivity {

    //region MEMBERS

    /**
     * Static, so one value is shared by every instance. It chooses between TakePhotoActivity and
     * dispatchCameraIntent().
     * This flag is static, so every instance shares it. It decides whether the scanner is offered
     * and which camera path is taken.
     */
    private static boolean openCvSupported;

    // views
    private CoordinatorLayout coordinatorLayout;
    /**
     * Parent of the conversion list. A tap anywhere on it calls collapseOptionMenu, which does
     * nothing unless firstRun is set, so taps while the menu is closed have no effect.
     */
    private FrameLayout listContainer;

    //gui components
    private LinearLayout emptyStateView;
    /**
     * Add icon inside the empty-state panel. updateUI and the close step of toggleFabMenu each
     * install their own click listener on it, and both clear it to null when stored conversions
     * exist, so it reacts only while the list is empty.
     */
    private ImageView addButton;
    /**
     * Floating add button. Its listener, set in bindViews, runs the conversion-limit check and the
     * storage permission check before calling toggleFabMenu.
     */
    private FrameLayout fabContainer;
    /**
     * Icon inside the floating button. toggleFabMenu turns it from 0 to 135 degrees on open and
     * back on close, and collapseOptionMenu, handleCameraResult and handleGalleryResult snap it
     * back to 0 with a 1 ms animation.
     */
    private ImageView fabIcon;
    /**
     * scannerRow is made visible only when openCvSupported is true. supportedConversionsButton is
     * shown only to premium users while the list is empty.
     */
    private LinearLayout scannerRow, supportedConversionsButton;
    /**
     * Entries of the add menu. The open step of toggleFabMenu always shows camera and gallery,
     * shows filesButton only for premium users and shows scanDocButton only when OpenCV loaded.
     */
    private FrameLayout filesButton, cameraButton, galleryButton, scanDocButton;
    /**
     * Labels beside each entry. They are scaled together with their buttons, and
     * collapseOptionMenu hides them.
     */
    private TextView filesLabel, cameraLabel, galleryLabel, scanDocLabel;
    /**
     * Shows the PurchaseStore conversions. updateUI attaches a new ConversionAdapter on every
     * call.
     */
    private RecyclerView recyclerView;

    /**
     * Holds the prompt last built by showUpdateDialog, showNewPurchaseDialog or
     * showFreeConversionDialog, so its button handlers can dismiss it.
     */
    private AlertDialog promptDialog;

    /**
     * Holds the dialog built by showRateDialog, so the receivers can see it is up or close it.
     */
    private AlertDialog rateDialog;

    /**
     * Holds the slow-conversion dialog, so the next slow-conversion broadcast closes it first.
     */
    private AlertDialog slowConversionDialog;
    /**
     * Cached copy of settings.isPremium. It is refreshed only for non-free users, right before
     * each limit check, so for free users it keeps whatever value it last had.
     */
    private boolean lifetimeOwned;
    /**
     * Cached copy of settings.isConversionLimitReached. A non-free user who has hit the limit and
     * owns no lifetime purchase gets the upgrade snackbar instead of the input options.
     */
    private boolean conversionLimitReached;
    /**
     * Read from settings in onCreate and again in onStart. When it is true, the limit checks are
     * skipped and handleIncomingIntent keeps every shared item instead of only the first.
     */
    private boolean isFreeUser;
    /**
     * Persistent store for user flags, the sort choice, stored tasks and conversions. updateUI
     * reloads the PurchaseStore lists from it.
     */
    private TaskStore settings;
    /**
     * Files chosen for the next conversion. The type dialogs set a converter and conversion type
     * on every entry, while startConversion and onFileTypeSelected look only at entry 0 for the
     * type and extension.
     */
    private ArrayList<ConversionTask> selectedFiles;
    /**
     * Set up by setupRemoteConfig and read by checkAppVersionPrompt after a successful fetch.
     */
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;

    /**
     * Set by any star tap in the rating dialog and never reset in this class. Once one star has
     * been tapped, the send button also works in later openings, where it saves the restored star
     * count.
     */
    private boolean starTapped = false;

    /**
     * Star count in the rating dialog. It is restored from settings when the dialog opens, changed
     * by taps on stars one to three, and saved by the send button.
     */
    private int starRating = 0;
    /**
     * Display name of the picked file, set by readFileInfo. The crop result copies it onto the new
     * task because the cropper writes its output under a different file name.
     */
    private String pendingFileName;
    private String targetType, assetKey;
    /**
     * Holds "file:" plus the absolute path of the photo file made by createImageFile, so that
     * Uri.parse in handleCameraResult yields a file URI the cropper can open.
     */
    private String cameraImagePath;
    private String supportedFilesUrl;
    private boolean isDialogShown;
    private boolean isOfflineAlertShown;
    private boolean fromCameraFlag;
    /**
     * firstRun is loaded from settings in onStart, set true when toggleFabMenu opens the menu, and
     * cleared by collapseOptionMenu and the close step, so it mostly marks an open menu.
     * restoreRequested is set by the restore menu item and tells the inventory listener to open
     * PurchasesActivity once the flags are updated.
     */
    private boolean firstRun, restoreRequested, remoteFlag;

    // URI of the file waiting to be converted and whether it goes to PDF
    private Uri pendingUri;

    /**
     * Set by the type dialogs or onFileTypeSelected just before the cropper starts. It is read
     * when the crop result returns, to pick the PDF or the text converter for the cropped image.
     */
    private boolean cropToPdf;
    /**
     * The six receivers are built once in createReceivers, registered in onStart and unregistered
     * in onStop, so they react only while the activity is started.
     */
    private BroadcastReceiver refreshUiReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver uploadProgressReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver uploadInitReceiver;

    // billing
    private IabHelper billingHelper;
    private ProductInfo productInfo;
    private ProductInfo secondProductInfo;
    /**
     * Built in initBilling and passed to queryInventoryAsync by both the setup listener and the
     * restore menu item.
     */
    public IabHelper.OnQueryInventoryListener inventoryListener;
    /**
     * Kept in a field so the purchase dialogs can restart billing setup with the same listener
     * when setup has not finished.
     */
    private IabHelper.OnSetupFinishedListener setupListener;
    /**
     * Receives the result of the business extension purchase flow that showNewPurchaseDialog
     * starts with request code 207.
     */
    private IabHelper.OnPurchaseFinishedListener extensionPurchaseListener;
    /**
     * Product ids sent with each inventory query. buildProductIds fills it in onCreate before
     * initBilling runs.
     */
    private ArrayList<String> productIds;
    private String mimeType;
    private String fileExtension;

    /**
     * Loaded in onCreate and changed only by the sort dialog. updateUI reads it on every rebuild
     * to choose the sort.
     */
    private boolean sortByDate;

    //app component
    private ProductInfo lifetimeProduct;
    private String fileName;
    /**
     * Set, together with lifetimeProduct, by PurchaseCheckTask from the queried inventory. Both
     * stay null until that task has run, and the purchase dialogs read their product ids.
     */
    private ProductInfo businessProduct;
    /**
     * Receives the result of the lifetime purchase flow that showFreeConversionDialog starts with
     * request code 202. It is built in initBilling.
     */
    public IabHelper.OnPurchaseFinishedListener lifetimePurchaseListener;
    private boolean isTrial;
    private boolean hasExhaustedFreebie;
    private Uri cameraUri;
    private int pendingCount = 0;
    private boolean dontPurgeTasks = false;

    /**
     * Request codes used here: 101 multi-select pick, 104 FileChooserListActivity, 105 camera
     * capture, 106 single image pick, 202 and 207 purchase flows. Permission requests use 200,
     * 201, 204 and 205 for storage and 203 and 206 for the camera, and each is resumed by its own
     * case in onRequestPermissionsResult.
     */
    private static final int CHOOSE_FILE_REQUESTCODE = 106;
    /**
     * Camera permission asked before opening TakePhotoActivity. A grant starts that activity.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 203;
    /**
     * Camera permission asked before opening ScannerActivity. A grant starts the scanner and logs
     * the scanner use case.
     */
    private static final int MY_PERMISSIONS_REQUEST_SCANNER_CAMERA = 206;
    private AlertDialog errordialog_statusbar;

    /**
     * Set when an open or close animation starts and cleared by a delayed runnable that
     * toggleFabMenu posts for the moment the last entry animation ends.
     */
    private boolean menuAnimating = false;

    /**
     * Flipped only by accepted toggleFabMenu calls. collapseOptionMenu, handleCameraResult and
     * handleGalleryResult force it to false without animating the entries.
     */
    private boolean menuOpen = false;
    private boolean clicked_btn = false;
    private AlertDialog builderErrorReady;
    /**
     * Created when a failed download is retried from the context menu. The new helper then starts
     * the download.
     */
    private DownloadHelper downloadHelper;
    private ProductInfo purchaseEndpoint;
    /**
     * mediaCategory, fileExt and specifiedFileName are working values shared by readFileInfo and
     * createConversionJob. Each call overwrites them, so they always describe the last URI that
     * was examined.
     */
    private String mediaCategory;
    private String fileExt;
    private String specifiedFileName;
    private ProductInfo mProductInfo;
    //endregion

    static {
        // Runs once when the class is loaded, before any instance exists. The OpenCV native load
        // is therefore tried a single time, and every instance reads the same result.
        if (!OpenCVLoader.initDebug()) {
            openCvSupported = false;
        } else {
            openCvSupported = true;
        }
    }

    /**
     * Looks up the views and wires the listeners that do not depend on the list contents. It must
     * run after setContentView, and onCreate calls it before anything that touches these views,
     * such as collapseOptionMenu, handleClipData and the dialogs they open.
     */
    private void bindViews() {
        coordinatorLayout = findViewById(R.id.main_activity_root);
        emptyStateView = findViewById(R.id.tap_plus_info);
        addButton = findViewById(R.id.tap_info_button);
        fabContainer = findViewById(R.id.fab_animated);
        fabIcon = findViewById(R.id.fab_animated_icon);
        scanDocButton = findViewById(R.id.fab_scan_doc);

        filesButton = findViewById(R.id.fab_device_file);
        cameraButton = findViewById(R.id.fab_mini_camera);
        galleryButton = findViewById(R.id.fab_mini_gallery);
        filesLabel = findViewById(R.id.file_on_device);
        cameraLabel = findViewById(R.id.take_from_camera);
        galleryLabel = findViewById(R.id.take_from_gallery);
        scanDocLabel = findViewById(R.id.scan_doc_text);
        listContainer = findViewById(R.id.main_activity_recycler_view_parent);
        recyclerView = findViewById(R.id.main_activity_recycler_view);
        supportedConversionsButton = findViewById(R.id.tap_info_conversions);
        scannerRow = findViewById(R.id.scan_doc_fab_layout);

        // A tap on the list area closes the add menu, so tapping outside the entries dismisses it.
        listContainer.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                collapseOptionMenu();
            }
        });

        // collapse menu when the info view is tapped while shown
        emptyStateView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // Taps on the panel are ignored while it is hidden. collapseOptionMenu and the
                // close step of toggleFabMenu later replace this listener with one that collapses
                // without the check.
                if (!(emptyStateView.getVisibility() == android.view.View.VISIBLE)) {
                    return;
                }

                collapseOptionMenu();
            }
        });

        // The reversed layout draws adapter position 0 at the far end of the list, so the
        // on-screen order is the reverse of the order updateUI sorts the conversions into.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);

        // OPEN DIALOG ON ADD BUTTON CLICK
        fabContainer.setOnClickListener(new android.view.View.OnClickListener() {
            // Free users skip the refresh, because the limit condition below needs isFreeUser to
            // be false. The cached flags are only refreshed for users who can actually be limited.
            public void onClick(android.view.View view) {
                if (!isFreeUser) {
                    lifetimeOwned = settings.isPremium();
                    conversionLimitReached = settings.isConversionLimitReached();
                }

                // Upgrade snackbar only when all three hold. For example, not free, limit reached
                // and no lifetime purchase shows the snackbar, while the same user with a lifetime
                // purchase falls through to the menu.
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
                    // Below Android 6.0 storage permission is granted at install time, so the menu
                    // opens without a runtime check.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        toggleFabMenu();
                        return;
                    }

                    // An explanatory dialog appears before the runtime request. The answer arrives
                    // in onRequestPermissionsResult as request code 200, whose grant branch opens
                    // the menu.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        android.view.LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        final View fileTypeDialogView = inflater.inflate(R.layout.storage_dialog_info, null);
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setView(fileTypeDialogView).setPositiveButton(getString(R.string.ok_i_understand), null)
                                .create();

                        // The dialog cannot be cancelled by back or an outside tap, so the button,
                        // and with it the permission request, is the only way out.
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        // getButton returns the button only after show(). Setting a click listener
                        // replaces the default dismissing handler, which is why the handler calls
                        // dismiss itself.
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View view) {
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
     * Mirrors registerReceivers. onStop calls it so the receivers registered in onStart do not
     * outlive the started state.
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
     * Results are matched by request code in separate if blocks. The billing helper is consulted
     * last, so any code the blocks above do not handle still reaches it or super. Codes 101 and
     * 104 collapse the menu even when the picker was cancelled.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // request code 101
        if (requestCode == 101) {
            // collapse menu
            collapseOptionMenu();

            // and intent is not null
            if (resultCode == Activity.RESULT_OK) {
                // Multi-select result. handleIncomingIntent reads the items from clip data, or the
                // single data URI when only one item came back.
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

                // Single file from FileChooserListActivity: pendingUri and pendingFileName are set
                // from it so the image dialog can crop. With several files these fields keep their
                // earlier values, but the image dialog needs a size of at most 1 to crop, so
                // several files convert directly.
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    if (selectedFiles.size() == 1) {
                        pendingUri = Uri.fromFile(new File(selectedFiles.get(0).getFilePath()));
                        pendingFileName = selectedFiles.get(0).getFileName();
                    }
                    // Only the first file's extension chooses the dialog, and the chosen converter
                    // is then applied to every selected file.
                    onFileTypeSelected(selectedFiles.get(0).getExtension());
                }
            }
        }

        // Gallery (106) results are used only when they succeed with data, camera (105) results
        // whenever they succeed. File info is read before the result is handled.
        if (resultCode == Activity.RESULT_OK) {
            // request code 106
            if (requestCode == CHOOSE_FILE_REQUESTCODE && null != data) {
                // readFileInfo fills mediaCategory, fileExt and pendingFileName from the picked
                // URI before the cropper starts, so the picked file's name is still known when the
                // crop result arrives.
                readFileInfo(data.getData());
                handleGalleryResult(data.getData());
            }

            // request code 105
            if (requestCode == 105) {
                // data may be null for a capture, in which case readFileInfo receives null and
                // does nothing. handleCameraResult finds the photo through cameraImagePath
                // instead.
                readFileInfo(data != null ? data.getData() : null);
                handleCameraResult(data);
            }
        }

        // CropImage.getActivityResult reads the crop outcome carried in data. The OK branch below
        // also requires data and the result to be non-null.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK && data != null && result != null) {
                // get the cropped image URI
                Uri resultUri = result.getUri();

                // create the new java object based on the cropped image file
                selectedFiles.clear();
                // createConversionJob reads type, name and size again from the cropped file URI.
                // It returns null with a toast when the file is unusable or the device is offline,
                // and then nothing is queued.
                ConversionTask task = createConversionJob(resultUri);

                if (task != null) {
                    // add restored filename to the upload object
                    if (pendingFileName != null) {
                        // The cropped output has its own file name, so the picked file's display
                        // name saved by readFileInfo is put back on the task.
                        task.setFileName(pendingFileName);
                    }

                    // pendingUri is null when the crop came from the gallery or camera path, where
                    // no conversion type has been chosen yet, so the type dialog opens next.
                    // Because pendingUri stays null, that dialog converts the cropped file
                    // directly instead of cropping again. A non-null pendingUri means a type
                    // dialog already chose the type, so the task starts at once.
                    if (pendingUri == null) {
                        selectedFiles.add(task);
                        onFileTypeSelected(selectedFiles.get(0).getExtension());
                    } else {
                        if (pendingFileName != null) {
                            task.setFileName(pendingFileName);
                        }
                        // When cropToPdf is true the file goes to PDF. When it is false, it goes
                        // to text.
                        if (cropToPdf) {
                            // convert to PDF
                            task.setConverter("2PDF");
                            task.setConversionType("IMAGE_TO_PDF");
                        } else {
                            task.setConverter("CC-IMG2TXT");
                            task.setConversionType("IMAGE_TO_TEXT");
                        }

                        // add the file to the conversion chain and upload
                        selectedFiles.add(task);
                        // startConversion reads the task just added as entry 0 of selectedFiles.
                        startConversion();
                    }
                }
                // if the activity is in error
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Crashlytics.logException(result.getError());
                Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            }
        }

        // let the billing helper handle its own results
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the screen, loads stored state and starts remote config, token and billing setup. It
     * then handles a file passed by the launching intent, either as an upload_file_intent extra or
     * as shared clip data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // crashlytics
        Fabric.with(this, new Crashlytics());

        // Fabric.with has set up Crashlytics just before, so this and the other lifecycle log
        // calls are attached to later crash reports.
        Crashlytics.log("MainActivity onCreate()");

        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // The toolbar keeps its own layout, so the action bar title is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // get user info saved
        settings = new TaskStore(this);
        // Read once here. Afterwards the sort dialog keeps this field and the stored value in
        // step.
        sortByDate = settings.isSortByDate();

        // get user selected files
        selectedFiles = PurchaseStore.getInstance(this).getSelectedFiles();

        // Read before any handler that checks the conversion limit can run. onStart reads it again
        // on every start.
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

        // buildProductIds must run before initBilling, because the setup listener passes
        // productIds to the first inventory query.
        buildProductIds();
        // Runs asynchronously. The token is stored whenever it arrives, while the instance id is
        // stored only on the first success.
        fetchFirebaseToken();
        // bindViews must come before collapseOptionMenu, handleClipData and any dialog that
        // touches the bound views.
        bindViews();

        // Set on launches from a success notification. showRateDialog still checks
        // settings.shouldShowRateDialog before showing anything.
        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            showRateDialog();
        }

        // file passed in by the launching intent
        String uploadFile = getIntent().getStringExtra("upload_file_intent");
        String uploadFileName = getIntent().getStringExtra("upload_file_name");
        // uploadFile is a URI string. When a name is supplied, buildConversion uses it as the
        // task's file name; otherwise createConversionJob reads the name from the content provider
        // or the URI.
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

            if ( task != null ) {
                // Nothing earlier in onCreate assigns pendingUri, so it still holds its default
                // here and the file goes through onFileTypeSelected, where the user picks the
                // conversion.
                if (pendingUri == null) {
                    selectedFiles.add(task);
                    onFileTypeSelected(selectedFiles.get(0).getExtension());
                } else {
                    if (cropToPdf) {
                        // convert to PDF
                        task.setConverter("2PDF");
                        task.setConversionType("IMAGE_TO_PDF");
                    } else {
                        task.setConverter("CC-IMG2TXT");
                        task.setConversionType("IMAGE_TO_TEXT");
                    }

                    // add the file to the conversion chain and upload
                    selectedFiles.add(task);
                    startConversion();
                }
            }
            // Collapses the add menu when the stored first-run flag left it marked open.
            collapseOptionMenu();
        }

        // Asks again for storage access if an earlier request was refused, then gives job ids to
        // stored tasks that lack one.
        promptStoragePermission();

        // Order matters here. Receivers must exist before onStart registers them, and
        // handleClipData runs last so that views, settings and flags are ready when it routes
        // shared files.
        logOpenCvSupport();
        createReceivers();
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
        // Crashlytics logs before super.onDestroy so the entry is written while the activity still
        // exists.
        super.onDestroy();

        // Disposing the helper ends its connection to the billing service. Any exception from
        // dispose is only logged, so teardown continues.
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // With the field null, the restore action and the purchase dialogs skip the helper through
        // their null checks.
        billingHelper = null;
        // clear the shared instance
        PurchaseStore.setInstance(null);
    }

    /**
     * Handles the overflow menu. Every branch ends by returning super.onOptionsItemSelected. The
     * input actions repeat the limit and permission checks of the floating button before opening
     * the camera or a picker.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            // Take photo: the same limit rule as the floating button, then storage permission,
            // then either TakePhotoActivity or the system camera.
            case R.id.action_take_photo:

                if (!isFreeUser) {
                    lifetimeOwned = settings.isPremium();
                    conversionLimitReached = settings.isConversionLimitReached();
                }

                if (!isFreeUser && conversionLimitReached && !lifetimeOwned) {
                    Snackbar conversionLimit = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    conversionLimit.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    conversionLimit.show();

                    // Stops after showing the snackbar, so no camera is opened while limited.
                    return super.onOptionsItemSelected(item);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Storage permission comes first, because the photo is written to storage. The
                    // dialog requests code 205, whose grant branch continues with the camera steps
                    // below.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                        View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);

                        final AlertDialog permissionsDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setView(dialogView)
                                .setPositiveButton(getString(R.string.ok_i_understand), null)
                                .create();

                        permissionsDialog.setCancelable(false);
                        permissionsDialog.setCanceledOnTouchOutside(false);
                        permissionsDialog.show();
                        permissionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);
                                permissionsDialog.dismiss();
                            }
                        });

                        return super.onOptionsItemSelected(item);
                    }

                    // With OpenCV loaded, TakePhotoActivity is used once the camera permission is
                    // granted. Without it, dispatchCameraIntent hands the capture to the system
                    // camera app.
                    if (openCvSupported) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Camera permission missing: an explanatory dialog requests code 203,
                            // and its grant branch opens TakePhotoActivity.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));

                            } else {

                                View dialogView = LayoutInflater.from(this).inflate(R.layout.camera_dialog_info, null);

                                final AlertDialog cameraDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                        .setView(dialogView)
                                        .setPositiveButton(getString(R.string.ok_i_understand), null)
                                        .create();

                                cameraDialog.setCancelable(false);
                                cameraDialog.setCanceledOnTouchOutside(false);
                                cameraDialog.show();

                                cameraDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                                        cameraDialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));
                        }
                    } else {
                        // The system camera result returns as request code 105 and reaches
                        // handleCameraResult.
                        dispatchCameraIntent();
                    }


                } else {

                    // Below Android 6.0 no runtime permissions are needed, so only the OpenCV flag
                    // decides the path.
                    if (openCvSupported) {
                        startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));
                    } else {
                        dispatchCameraIntent();
                    }

                }
                break;



            // Device files: the same limit and storage checks, then an image picker.
            case R.id.action_device_files:

                if (!isFreeUser) {
                    lifetimeOwned = settings.isPremium();
                    conversionLimitReached = settings.isConversionLimitReached();
                }

                if (!isFreeUser && conversionLimitReached && !lifetimeOwned) {
                    Snackbar conversionLimit = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    conversionLimit.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    conversionLimit.show();

                    return super.onOptionsItemSelected(item);
                }




                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // A refused storage permission stops here. The dialog requests code 204, whose
                    // grant branch opens the image picker itself.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                        View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);

                        final AlertDialog permissionsDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setView(dialogView)
                                .setPositiveButton(getString(R.string.ok_i_understand), null)
                                .create();

                        permissionsDialog.setCancelable(false);
                        permissionsDialog.setCanceledOnTouchOutside(false);
                        permissionsDialog.show();
                        permissionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);
                                permissionsDialog.dismiss();
                            }
                        });



                        return super.onOptionsItemSelected(item);
                    }


                    // Clearing pendingUri makes the later crop result take the pendingUri == null
                    // route, so the picked image reaches the type dialog instead of converting
                    // with a stale URI.
                    pendingUri = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    // Multi-select is offered only when allowsMultiple() or isPremium() is
                    // true. Request code 106 means single image, 101 means multiple allowed, so
                    // the result handler can tell them apart.
                    if (!settings.allowsMultiple() && !settings.isPremium()) {
                        startActivityForResult(i, CHOOSE_FILE_REQUESTCODE);

                    } else {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(i, 101);
                    }



                } else {

                    pendingUri = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    if (!settings.allowsMultiple() && !settings.isPremium()) {
                        startActivityForResult(i, CHOOSE_FILE_REQUESTCODE);

                    } else {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(i, 101);
                    }

                }

                break;



            case R.id.action_conversions:

                Intent conversions = new Intent(MainActivity.this, SupportedConversions.class);
                startActivity(conversions);

                break;




            case R.id.action_sort:

                // updateUI runs before the dialog is built as well as after a confirmed choice.
                updateUI();

                View sortingView = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null);

                final RadioButton radioButtonD = sortingView.findViewById(R.id.radio_button_sort_date);
                final RadioButton radioButtonF = sortingView.findViewById(R.id.radio_button_sort_name);

                // Pre-checks the radio button matching the current sortByDate value, so opening and
                // cancelling leaves the sort unchanged.
                if (sortByDate) {
                    radioButtonD.setChecked(true);
                } else {
                    radioButtonF.setChecked(true);
                }



                // Both buttons get null listeners here. Cancel keeps the default dismiss, while
                // the positive listener is replaced after show so the dialog stays open until that
                // handler dismisses it.
                final AlertDialog sortDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setView(sortingView)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();

                sortDialog.show();

                sortDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (radioButtonD.isChecked()) {

                            // settings and sortByDate are updated together so the stored sort and the
                            // in-memory flag stay in step.
                            settings.setSortByDate(true);
                            sortByDate = true;

                        } else {

                            sortByDate = false;
                            settings.setSortByDate(false);

                        }

                        updateUI();
                        sortDialog.dismiss();

                    }
                });


                break;





            // Shares a fixed text through the system chooser. The analytics events are logged
            // whether or not the user sends anything.
            case R.id.action_recommend_us:

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Co. conversion apps");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.apps-vendor.example/mobileApps");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_us)));

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Recommend app", "Share link"));

                analytics.logEvent("A_Rate_and_recommend_app", FileUtils.createBundle("Recommend_App", "Share link", null, null));

                break;



            // Star rating dialog. Stars one to three only record a choice for the send button,
            // while stars four and five save the rating and open the store listing at once.
            case R.id.action_rate:

                View reviewView = LayoutInflater.from(this).inflate(R.layout.review_us_dialog, null);

                final ImageView firstStar = reviewView.findViewById(R.id.star_one);
                final ImageView secondStar = reviewView.findViewById(R.id.star_two);
                final ImageView thirdStar = reviewView.findViewById(R.id.star_three);
                final ImageView fourthStar = reviewView.findViewById(R.id.star_four);
                final ImageView fifthStar = reviewView.findViewById(R.id.star_five);
                final TextView infoLine = reviewView.findViewById(R.id.review_info_line);
                final TextView thankYouText = reviewView.findViewById(R.id.review_thank_you);
                final EditText comments = reviewView.findViewById(R.id.review_edit_text);
                final Button sendReview = reviewView.findViewById(R.id.review_button);
                final LinearLayout progressLayout = reviewView.findViewById(R.id.review_progress);
                final LinearLayout ratingStars = reviewView.findViewById(R.id.review_stars_layout);
                final LinearLayout reviewInfo = reviewView.findViewById(R.id.review_info);
                final ProgressBar progressBar = reviewView.findViewById(R.id.review_bar);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Rate (UI)", "Options menu"));

                analytics.logEvent("A_Rate_and_recommend_app", FileUtils.createBundle("Rate_UI", "Options menu", null, null));

                // Check previous comments
                if (!settings.getReviewComment().equals("")) {

                    comments.setText(settings.getReviewComment());

                }

                // Design the UI layout
                int savedRating = settings.getRating();
                // Restores the saved rating's star images, info line and starRating. Any value
                // outside 1 to 5 falls to default, which shows empty stars with a count of 0.
                // starTapped is not changed here.
                if (savedRating != 0) {

                    switch (savedRating) {
                        case 1:
                            firstStar.setImageResource(2131165443);
                            secondStar.setImageResource(2131165317);
                            thirdStar.setImageResource(2131165317);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.one_star));
                            starRating = 1;
                            break;

                        case 2:
                            firstStar.setImageResource(2131165445);
                            secondStar.setImageResource(2131165445);
                            thirdStar.setImageResource(2131165317);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.two_star));
                            starRating = 2;
                            break;

                        case 3:
                            firstStar.setImageResource(2131165444);
                            secondStar.setImageResource(2131165444);
                            thirdStar.setImageResource(2131165444);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.three_star));
                            starRating = 3;
                            break;

                        case 4:
                            firstStar.setImageResource(2131165442);
                            secondStar.setImageResource(2131165442);
                            thirdStar.setImageResource(2131165442);
                            fourthStar.setImageResource(2131165442);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.four_star));
                            starRating = 4;
                            break;

                        case 5:
                            firstStar.setImageResource(2131165441);
                            secondStar.setImageResource(2131165441);
                            thirdStar.setImageResource(2131165441);
                            fourthStar.setImageResource(2131165441);
                            fifthStar.setImageResource(2131165441);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.five_star));
                            starRating = 5;
                            break;

                        default:
                            firstStar.setImageResource(2131165317);
                            secondStar.setImageResource(2131165317);
                            thirdStar.setImageResource(2131165317);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            starRating = 0;
                            break;
                    }

                } else {

                    firstStar.setImageResource(2131165317);
                    secondStar.setImageResource(2131165317);
                    thirdStar.setImageResource(2131165317);
                    fourthStar.setImageResource(2131165317);
                    fifthStar.setImageResource(2131165317);
                    starRating = 0;

                }



                // No buttons are set. The dialog closes through star four or five, the delayed
                // dismiss after sending, or the usual back and outside-tap cancel.
                final AlertDialog reviewDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setView(reviewView)
                        .create();
                reviewDialog.show();

                // Stars one to three update the images, the info line, starTapped and starRating,
                // but save nothing until send is tapped.
                firstStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        firstStar.setImageResource(2131165443);
                        secondStar.setImageResource(2131165317);
                        thirdStar.setImageResource(2131165317);
                        fourthStar.setImageResource(2131165317);
                        fifthStar.setImageResource(2131165317);

                        infoLine.setVisibility(View.VISIBLE);
                        infoLine.setText(getString(R.string.one_star));

                        starTapped = true;
                        starRating = 1;

                    }
                });

                secondStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        firstStar.setImageResource(2131165445);
                        secondStar.setImageResource(2131165445);
                        thirdStar.setImageResource(2131165317);
                        fourthStar.setImageResource(2131165317);
                        fifthStar.setImageResource(2131165317);

                        infoLine.setVisibility(View.VISIBLE);
                        infoLine.setText(getString(R.string.two_star));

                        starTapped = true;
                        starRating = 2;


                    }
                });

                thirdStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        firstStar.setImageResource(2131165444);
                        secondStar.setImageResource(2131165444);
                        thirdStar.setImageResource(2131165444);
                        fourthStar.setImageResource(2131165317);
                        fifthStar.setImageResource(2131165317);

                        infoLine.setVisibility(View.VISIBLE);
                        infoLine.setText(getString(R.string.three_star));

                        starTapped = true;
                        starRating = 3;

                    }
                });

                View.OnClickListener fourStarListener;

                fourthStar.setOnClickListener(fourStarListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        firstStar.setImageResource(2131165442);
                        secondStar.setImageResource(2131165442);
                        thirdStar.setImageResource(2131165442);
                        fourthStar.setImageResource(2131165442);
                        fifthStar.setImageResource(2131165317);

                        infoLine.setVisibility(View.VISIBLE);
                        infoLine.setText(getString(R.string.four_star));

                        starTapped = true;

                        // Stars four and five save the rating at once, log it and leave for the
                        // store listing, so the comment field and the send button are not used for
                        // them.
                        settings.setRating(4);

                        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                .putCustomAttribute("Rate (Stars)", "4"));

                        Bundle bundle4 = new Bundle();
                        bundle4.putInt("Rate_Stars", 4);
                        analytics.logEvent("A_Rate_and_recommend_app", bundle4);

                        final String packageName = getPackageName();
                        try {
                            reviewDialog.dismiss();
                            // The market: URI opens the store app. If no activity handles it,
                            // ActivityNotFoundException is caught and the web listing opens
                            // instead. The dialog is dismissed before either start.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            reviewDialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }

                    }
                });

                fifthStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        firstStar.setImageResource(2131165441);
                        secondStar.setImageResource(2131165441);
                        thirdStar.setImageResource(2131165441);
                        fourthStar.setImageResource(2131165441);
                        fifthStar.setImageResource(2131165441);

                        infoLine.setVisibility(View.VISIBLE);
                        infoLine.setText(getString(R.string.five_star));

                        starTapped = true;

                        settings.setRating(5);


                        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                .putCustomAttribute("Rate (Stars)", "5"));

                        Bundle bundle5 = new Bundle();
                        bundle5.putInt("Rate_Stars", 5);
                        analytics.logEvent("A_Rate_and_recommend_app", bundle5);

                        final String packageName = getPackageName();
                        try {
                            reviewDialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            reviewDialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }


                    }
                });



                // The text field shows its cursor only once it has been tapped.
                comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        comments.setCursorVisible(true);

                    }
                });



                sendReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sending stores the comment text and starRating, then shows progress.
                        // Without a tapped star it only shakes the stars row.
                        if (starTapped) {

                            settings.setReviewComment(comments.getText().toString());
                            settings.setRating(starRating);

                            // Timing example: progress shows at once, the thank-you text fades in
                            // from 1350 ms over 450 ms, and the dialog closes at 2550 ms, so the
                            // text stays fully visible for about 750 ms.
                            progressLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            reviewInfo.setVisibility(View.INVISIBLE);
                            Handler handler = new Handler(getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setVisibility(View.GONE);
                                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                    fadeIn.setDuration(450);
                                    thankYouText.setVisibility(View.VISIBLE);
                                    thankYouText.startAnimation(fadeIn);

                                }
                            }, 1350);

                            Handler handler2 = new Handler(getMainLooper());
                            handler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    reviewDialog.dismiss();

                                }
                            }, 2550);

                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                    .putCustomAttribute("Rate (Stars)", String.valueOf(starRating)));

                            Bundle bundle6 = new Bundle();
                            bundle6.putInt("Rate_Stars", starRating);
                            analytics.logEvent("A_Rate_and_recommend_app", bundle6);


                        } else {

                            // Shake made of three 100 ms rotations starting at 0, 100 and 200 ms:
                            // 0 to 5 degrees, 5 to -5, then -5 back to 0, about 300 ms in all.
                            final ObjectAnimator animator = ObjectAnimator.ofFloat(ratingStars, "rotation", 0, 5.0f);
                            animator.setDuration(100);
                            animator.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator.start();

                            ObjectAnimator animator2 = ObjectAnimator.ofFloat(ratingStars, "rotation", 5.0f, -5.0f);
                            animator2.setDuration(100);
                            animator2.setStartDelay(100);
                            animator2.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator2.start();

                            ObjectAnimator animator3 = ObjectAnimator.ofFloat(ratingStars, "rotation", -5.0f, 0.0f);
                            animator3.setDuration(100);
                            animator3.setStartDelay(200);
                            animator3.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator3.start();

                        }

                    }
                });






                break;




            case R.id.action_purchace:

                // Start perchases activity
                Intent startPurchases = new Intent(this, PurchasesActivity.class);
                startActivity(startPurchases);


                break;




            case R.id.action_restore:

                // Nothing happens when billingHelper is null. restoreRequested is set before the
                // query, so it is true even if the query then throws.
                if (billingHelper != null) {

                    restoreRequested = true;

                    try {

                        // The inventory listener updates the premium and business flags, then sees
                        // restoreRequested, clears it and opens PurchasesActivity.
                        billingHelper.queryInventoryAsync(true, productIds, inventoryListener);

                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }

                }

                break;






            case R.id.action_contact:

                // ACTION_SENDTO with a mailto URI limits the targets to mail apps. Premium is
                // checked before business, so a user with both gets the premium subject.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@mail.example")));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@mail.example"});

                if (settings.isPremium()) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                } else if (settings.isBusinessOwned()) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                }


                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.contact_us_via));

                // Verify that the chooser intent will resolve to an activity
                if (getPackageManager().queryIntentActivities(chooserIntent, 0).size() > 0) {
                    startActivity(chooserIntent);
                } else {
                    Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                }

                break;







        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the overflow menu show icons by calling MenuBuilder.setOptionalIconsVisible through
     * reflection. That method is not public API, so any failure is only logged and the menu then
     * shows without icons.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Makes the overflow menu show its item icons
        if (!(menu == null || !menu.getClass().getSimpleName().equals("MenuBuilder"))) {
            try {
                Method declaredMethod = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(menu, true);
            } catch (Exception e) {
                Log.e(MainActivity.class.getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Resumes the flow that asked for a permission, chosen by request code. Each case treats an
     * empty result array the same as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 200 comes from the floating button and from handleClipData. A grant for either
            // opens the add menu, and a storage scan marked pending is run at the same time.
            case 200:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                toggleFabMenu();
                if (this.settings.isStoragePending()) {
                    checkFilesInDirectory();
                    updateUI();
                    this.settings.setStoragePending(false);
                    return;
                }
                return;
            // Code 201 comes from promptStoragePermission. A refusal marks storage as pending
            // again so the prompt returns on the next create, while a grant scans the output
            // folder and refreshes the list.
            case 201:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.settings.setStoragePending(true);
                    Toast.makeText(this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                    return;
                }
                checkFilesInDirectory();
                this.settings.setStoragePending(false);
                updateUI();
                return;
            // Camera granted after the take-photo or add-menu camera dialog, so TakePhotoActivity
            // opens.
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    startActivity(new Intent(this, TakePhotoActivity.class));
                    return;
                }
            // Code 204 resumes the device-files menu item after the storage grant. Here the
            // multi-select choice uses isFreeUser and isPremium, unlike the menu's allowsMultiple
            // and isPremium.
            case 204:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                this.pendingUri = null;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Worked cases: a free user gets multi-select (101), a non-free premium user gets
                // multi-select (101), and a non-free, non-premium user gets the single picker
                // (106).
                if (!this.settings.isFreeUser()) {
                    if (!this.settings.isPremium()) {
                        startActivityForResult(intent, CHOOSE_FILE_REQUESTCODE);
                        return;
                    }
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 101);
                return;
            // Code 205 resumes the take-photo menu item once storage is granted, repeating its
            // camera choice and asking for the camera permission if needed.
            case 205:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!openCvSupported) {
                    dispatchCameraIntent();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(this, TakePhotoActivity.class));
                    } else {
                        final View dialogView = LayoutInflater.from(this).inflate(R.layout.camera_dialog_info, null);
                        final AlertDialog cameraDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setPositiveButton(getString(R.string.ok_i_understand), null).create();
                        cameraDialog.setCancelable(false);
                        cameraDialog.setCanceledOnTouchOutside(false);
                        cameraDialog.show();
                        Button button = cameraDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                                cameraDialog.dismiss();
                            }
                        });
                    }
                } else {
                    startActivity(new Intent(this, TakePhotoActivity.class));
                }
                return;
            // Camera granted for the scanner, so ScannerActivity opens and the scanner use case is
            // logged.
            case MY_PERMISSIONS_REQUEST_SCANNER_CAMERA:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Runs on every start. It reloads flags, collapses the menu, registers the receivers, reloads
     * the shared store, marks conversions whose files are gone, rebuilds the list and syncs
     * conversions.
     */
    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log("MainActivity onStart()");
        // Reloading firstRun from settings makes the collapseOptionMenu call just below hide the
        // menu entries whenever the stored flag is set.
        this.firstRun = this.settings.isFirstRun();
        this.isFreeUser = this.settings.isFreeUser();
        collapseOptionMenu();
        // Registered here and unregistered in onStop. Broadcasts sent while the activity was
        // stopped are not delivered, so updateUI below rebuilds the list from settings to catch
        // up.
        registerReceivers();
        PurchaseStore.getInstance(this).reload();
        // Ready entries are completed, so they are checked in the conversions, not in the queue.
        if (FileUtils.markMissingFiles(PurchaseStore.getInstance(this).getConversions())) {
            // When any conversion was marked, the changed list is saved and a refresh is flagged,
            // so the marks survive the next reload from settings.
            this.settings.rememberTask(PurchaseStore.getInstance(this).getConversions());
            this.settings.setRefreshPending(true);
        }
        updateUI();
        // ConversionSync runs after the list is drawn, using this activity as context.
        ConversionSync.syncConversions(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        // Pairs with the registration in onStart, so no receiver stays registered after the
        // activity stops.
        unregisterReceivers();
    }

    /**
     * Routes files shared into the app through clip data. It applies the same limit and storage
     * checks as the add button, and any exception is logged so a bad share cannot crash onCreate.
     */
    private void handleClipData() {
        try {
            // Works on a copy of the launching intent, so the activity's own intent is not
            // changed.
            Intent intent = new Intent(getIntent());
            if (intent.getClipData() == null) {
                return;
            }
            if (!this.isFreeUser) {
                this.lifetimeOwned = this.settings.isPremium();
                this.conversionLimitReached = this.settings.isConversionLimitReached();
            }
            // This is the negation of the snackbar condition used by the floating button: free
            // users, users under the limit and lifetime owners all pass.
            if (this.isFreeUser || !this.conversionLimitReached || this.lifetimeOwned) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // Requests code 200 directly, without the explanatory dialog the floating
                        // button shows first.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    } else {
                        handleIncomingIntent(intent);
                    }
                } else {
                    handleIncomingIntent(intent);
                }
            } else {
                final Snackbar snackbar = Snackbar.make(this.coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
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

    /**
     * Runs once from onCreate. A storage scan left pending is retried or re-requested with code
     * 201, and stored tasks without a job id get one.
     */
    private void promptStoragePermission() {
        if (this.settings.isStoragePending()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Permission already granted, so the pending scan runs now and the pending flag is
                // cleared.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    this.settings.setStoragePending(false);
                } else {
                    final View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                    final AlertDialog storageDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setPositiveButton(getString(R.string.ok_i_understand), null).create();
                    storageDialog.setCancelable(false);
                    storageDialog.setCanceledOnTouchOutside(false);
                    storageDialog.show();
                    Button button = storageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
                            storageDialog.dismiss();
                        }
                    });
                }
            } else {
                checkFilesInDirectory();
                this.settings.setStoragePending(false);
            }
        }
        // Pending jobs are marked in settings, and updatePendingJobs assigns their missing job
        // ids.
        if (this.settings.hasPendingJobs()) {
            updatePendingJobs();
        }
    }

    /**
     * Reports once per create whether the OpenCV library loaded, to both Answers and Firebase
     * analytics.
     */
    private void logOpenCvSupport() {
        if (openCvSupported) {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "Yes"));
            this.analytics.logEvent("A_OpenCV", FileUtils.createBundle("Supported", "Yes", null, null));
            return;
        }
        Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "No"));
        this.analytics.logEvent("A_OpenCV", FileUtils.createBundle("Supported", "No", null, null));
    }

    /**
     * Creates the billing helper, starts its setup, and builds the inventory and purchase
     * listeners. A successful setup runs the first inventory query.
     */
    private void initBilling() {
        this.billingHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        this.setupListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup does nothing more, so the premium and business flags keep their
                // stored values.
                if (result.isSuccess()) {
                    try {
                        // The setup listener reads productIds and inventoryListener from the
                        // fields at the moment it fires, not when it is created.
                        MainActivity.this.billingHelper.queryInventoryAsync(true, MainActivity.this.productIds, MainActivity.this.inventoryListener);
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
            // An exception thrown while starting setup only shows a toast. The helper object is
            // kept, and the purchase dialogs call startSetup again later.
            this.billingHelper.startSetup(this.setupListener);
        } catch (Exception unused) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
        // Receives each inventory query result. It starts PurchaseCheckTask, then rewrites both
        // ownership flags from the purchases found.
        this.inventoryListener = new IabHelper.OnQueryInventoryListener() {
            @Override
            public void onInventoryQueried(IabResult result, Inventory inventory) {
                // PurchaseCheckTask is started with any non-null inventory, before the failure
                // check below.
                if (inventory != null) {
                    new PurchaseCheckTask().execute(new Inventory[]{inventory});
                }
                // On failure a pending restore is dropped, and the toast is posted to the main
                // looper so it is shown from the main thread whatever thread calls the listener.
                if (result.isFailure()) {
                    MainActivity.this.restoreRequested = false;
                    new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // Any one of the listed lifetime ids counts. A successful query that finds none of
                // them sets premium to false, clearing a flag that was stored earlier.
                boolean ownsLifetime = inventory.hasPurchase("com.cyvetix.imagetotext.lifetime") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_a") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_b") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_push") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_1") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_2") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_3") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_4") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_5") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_6") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_7") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_8") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_9") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_10") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_11") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_12") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_13") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_14") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_15");
                if (ownsLifetime) {
                    MainActivity.this.settings.setPremium(true);
                } else {
                    MainActivity.this.settings.setPremium(false);
                }
                // The business list also contains the lifetime_push id, so that purchase sets both
                // the premium and the business flag.
                boolean ownsBusiness = inventory.hasPurchase("com.cyvetix.imagetotext.businessextension") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_a") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_b") || inventory.hasPurchase("com.cyvetix.imagetotext.lifetime_push") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_1") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_2") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_3") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_4") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_5") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_6") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_7") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_8") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_9") || inventory.hasPurchase("com.cyvetix.imagetotext.businessextension_10");
                if (ownsBusiness) {
                    MainActivity.this.settings.setBusinessOwned(true);
                } else {
                    MainActivity.this.settings.setBusinessOwned(false);
                }
                // For a restore requested from the menu, the flag is consumed here and the
                // purchases screen opens after the flags are written.
                if (MainActivity.this.restoreRequested) {
                    MainActivity.this.restoreRequested = false;
                    MainActivity.this.startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                }
            }
        };
        // Lifetime purchase outcome. Each path records the outcome with the queue size; only a
        // purchase of the expected product, or the response-7 path, unlocks premium and starts the
        // waiting conversion.
        this.lifetimePurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionStorage conversionStorage = new ConversionStorage(MainActivity.this);
                // Queue size at the moment of the result, recorded as text with each outcome.
                String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());
                if (result.isFailure()) {
                    // A failure with response code 7 is handled like a completed purchase: the
                    // title is shown, premium is set and the waiting conversion starts. No outcome
                    // record is written for it.
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.lifetimeProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        MainActivity.this.handlePurchasedSku(MainActivity.this.lifetimeProduct.getSku());
                        MainActivity.this.startConversion();
                    } else if (result.getResponse() == -1005) {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    } else {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                        PurchaseStore.getInstance(MainActivity.this).setCurrentTask(null);
                    }
                } else if (purchase.getSku().equals(MainActivity.this.lifetimeProduct.getSku())) {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "1", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.lifetimeProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                    MainActivity.this.handlePurchasedSku(MainActivity.this.lifetimeProduct.getSku());
                    MainActivity.this.startConversion();
                } else {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "lifetime", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    PurchaseStore.getInstance(MainActivity.this).setCurrentTask(null);
                }
            }
        };
        // Business extension outcome, with the same structure as the lifetime listener. It only
        // sets the business flag through handlePurchase and never starts a conversion or clears
        // the current task.
        this.extensionPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                ConversionStorage conversionStorage = new ConversionStorage(MainActivity.this);
                String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());
                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.businessProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        MainActivity.this.handlePurchase(MainActivity.this.businessProduct.getSku());
                    } else if (result.getResponse() == -1005) {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    } else {
                        conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    }
                } else if (purchase.getSku().equals(MainActivity.this.businessProduct.getSku())) {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "1", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                    Toast.makeText(MainActivity.this, FileUtils.getPurchaseTitle(MainActivity.this.businessProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                    MainActivity.this.handlePurchase(MainActivity.this.businessProduct.getSku());
                } else {
                    conversionStorage.record("ImagetoText", MainActivity.this.settings.getAppId(), MainActivity.this.settings.getLocale(), MainActivity.this.settings.getRegion(), "extension", MainActivity.this.settings.getPriceTier(), "popUpDialog", conversionsInQueue, "0", MainActivity.this.settings.getCurrency(), MainActivity.this.settings.getPurchaseToken(), MainActivity.this.settings.getOrderId());
                }
            }
        };
    }

    /**
     * Builds the id list sent with inventory queries: eight fixed ids, lifetime_1 to lifetime_15
     * because the bound is i < 16, and businessextension_1 to businessextension_10 because the
     * bound is i < 11.
     */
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
        // Worked count: the loops add 15 and 10 ids, so the list holds 8 + 15 + 10 = 33 entries,
        // with lifetime_push listed twice among the fixed ones.
        for (int i = 1; i < 16; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("com.cyvetix.imagetotext.lifetime_");
            sb.append(i);
            this.productIds.add(sb.toString());
        }
        for (int i = 1; i < 11; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("com.cyvetix.imagetotext.businessextension_");
            sb.append(i);
            this.productIds.add(sb.toString());
        }
    }

    /**
     * Each receiver takes one custom action. The permission argument means only senders holding
     * the app's private permission can reach these receivers, and the null scheduler runs
     * onReceive on the main thread.
     */
    private void registerReceivers() {
        registerReceiver(refreshUiReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_REFRESH_UI"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(notificationReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_SHOW_NOTIFICATION"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(networkReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_SHOW_NETWORK_NOTIFICATION"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(uploadProgressReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_UPLOAD_PROGRESS"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(uploadInitReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_UPLOAD_PROGRESS_INIT"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(downloadProgressReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_DOWNLOAD_PROGRESS"), "com.cyvetix.imagetotext.PRIVATE", null);
    }

    private void createReceivers() {
        // Every broadcast rebuilds the list. A status extra of slow_conversion_start also opens
        // the slow-conversion notice.
        refreshUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
                String intentStatus = intent.getStringExtra("intent_status");
                // The extra is optional, so a missing status simply skips the dialog part.
                final boolean slowConversionIntent = intentStatus != null && intentStatus.equals("slow_conversion_start");
                if (slowConversionIntent) {
                    // The previous notice and any rating dialog are closed first, so only one
                    // slow-conversion notice is on screen.
                    if (slowConversionDialog != null) {
                        slowConversionDialog.dismiss();
                    }
                    if (rateDialog != null) {
                        rateDialog.dismiss();
                    }

                    final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    final View content = inflater.inflate(R.layout.slow_conversion_dialog, null);
                    final FrameLayout c_shape1 = content.findViewById(R.id.circular_shape1);
                    final FrameLayout c_shape2 = content.findViewById(R.id.circular_shape2);
                    final FrameLayout c_shape3 = content.findViewById(R.id.circular_shape3);

                    // Three rings run scale-and-fade animations. The second and third rings load
                    // the same animation resource as separate instances.
                    final Animation shapeAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade);
                    c_shape1.startAnimation(shapeAnim);

                    final Animation shapeAnim2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    c_shape2.startAnimation(shapeAnim2);
                    final Animation shapeAnim3 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    c_shape3.startAnimation(shapeAnim3);

                    // The new dialog is stored in slowConversionDialog, so a later slow-conversion
                    // broadcast dismisses this one.
                    slowConversionDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(content)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    slowConversionDialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        };

        // Completion broadcasts. After refreshing the list it may offer the rating dialog, and it
        // then always clears the one-shot suppression flag.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
                String intentStatus = intent.getStringExtra("intent_status");
                boolean errorOccurred = intentStatus != null && intentStatus.equals("failed");
                // Sets the ordered-broadcast result to RESULT_CANCELED, which later receivers and
                // the sender's result receiver can read as handled here.
                setResultCode(Activity.RESULT_CANCELED);
                // A rating dialog already on screen is not stacked with a second one.
                boolean rateDialogShowing = rateDialog != null && rateDialog.isShowing();

                // The rating prompt appears only when no rate dialog is up, the job did not
                // fail and rating was not suppressed.
                if (!rateDialogShowing && !errorOccurred && !PurchaseStore.getInstance(MainActivity.this).isRatingSuppressed()) {
                    showRateDialog();
                }

                // Suppression lasts for one notification only: it is reset after every broadcast,
                // whether or not it was set.
                PurchaseStore.getInstance(MainActivity.this).setRatingSuppressed(false);
            }
        };

        // Network-state broadcasts. After refreshing the list, FileUtils.isSupported serves as the
        // connectivity check here, as it does elsewhere where a false result shows no_connection.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI();
                setResultCode(Activity.RESULT_CANCELED);
                final boolean online = FileUtils.isSupported(MainActivity.this);
                if (!online) {
                    AlertDialog networkDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(R.layout.network_connection_dialog)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When offline, the waiting-for-network flag is cleared only
                                    // once the user confirms the dialog. When online it is cleared
                                    // at once.
                                    settings.setWaitingForNetwork(false);
                                }
                            })
                            .show();
                    // These calls come after show() and still stop back presses and outside taps
                    // from closing the dialog.
                    networkDialog.setCancelable(false);
                    networkDialog.setCanceledOnTouchOutside(false);
                } else {
                    settings.setWaitingForNetwork(false);
                }
            }
        };

        // Upload progress for one job. The matching task's ConfigFlags holds its row views, and
        // PurchaseStore records the value.
        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentJobId = intent.getStringExtra("progress_job_id");

                // Broadcasts without a job id are ignored.
                if (intentJobId == null) {
                    return;
                }

                // Every task with a matching job id is updated. Tasks whose row views have not
                // been bound have null ConfigFlags and are skipped.
                for (int i = 0; i < PurchaseStore.getInstance(MainActivity.this).getTasks().size(); i++) {
                    if (intentJobId.equals(PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getJobId())) {
                        ConfigFlags configFlags = PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getConfigFlags();

                        if (configFlags != null) {
                            // The status arrives as text. For example "42" sets the bar to 42,
                            // stores 42 and shows "42%". The value must parse as an integer.
                            configFlags.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            PurchaseStore.getInstance(MainActivity.this).setUploadProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            configFlags.progressText.setText(intent.getStringExtra("progress_status") + "%");
                        }
                    }
                }
            }
        };

        // Same as the upload receiver but reads the progress_status_download extra and stores it
        // as download progress.
        downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentJobId = intent.getStringExtra("progress_job_id");

                if (intentJobId == null) {
                    return;
                }

                for (int i = 0; i < PurchaseStore.getInstance(MainActivity.this).getTasks().size(); i++) {
                    if (intentJobId.equals(PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getJobId())) {
                        ConfigFlags configFlags = PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getConfigFlags();

                        if (configFlags != null) {
                            configFlags.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                            PurchaseStore.getInstance(MainActivity.this).setDownloadProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                            configFlags.progressText.setText(intent.getStringExtra("progress_status_download") + "%");
                        }
                    }
                }
            }
        };

        uploadInitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentJobId = intent.getStringExtra("progress_job_id");

                if (intentJobId == null) {
                    return;
                }

                for (int i = 0; i < PurchaseStore.getInstance(MainActivity.this).getTasks().size(); i++) {
                    if (intentJobId.equals(PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getJobId())) {
                        // updateUI runs before this task's ConfigFlags is read. It replaces the list
                        // (a finished task leaves it), so the task is taken from it first.
                        ConversionTask task = PurchaseStore.getInstance(MainActivity.this).getTasks().get(i);
                        updateUI();
                        ConfigFlags configFlags = task.getConfigFlags();

                        if (configFlags != null) {
                            // The bar takes the sent value, while the text is forced to "0%" and
                            // made visible for the new upload.
                            configFlags.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            configFlags.progressText.setVisibility(View.VISIBLE);
                            configFlags.progressText.setText("0%");
                        }
                    }
                }
            }
        };
    }

    /**
     * Loads remote config with defaults from XML, fetches, and on success activates the fetched
     * values and checks whether an update prompt is due.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);

        // The defaults from remote_config_defaults give checkAppVersionPrompt a value even before
        // any fetch has succeeded.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Cached values count as fresh for 3600 × 12 = 43200 seconds (12 hours), or expire at once
        // in developer mode.
        final long cacheExpiration = (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() == true) ? 0 : 3600 * 12;

        // The listener is tied to this activity, so it is not called once the activity has
        // stopped.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull final Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    checkAppVersionPrompt();
                }
            }
        });
    }

    /**
     * Clears the pending flag first, then gives a fresh id to each task whose job id is a single
     * space, saves it as pending under its conversion type, and writes the list back.
     */
    private void updatePendingJobs() {
        settings.setHasPendingJobs(false);
        ArrayList<ConversionTask> currentList = PurchaseStore.getInstance(this).getTasks();

        for (int i = 0; i < currentList.size(); i++) {
            // A single space marks a task that has no job id yet
            if (currentList.get(i).getJobId().equals(" ")) {
                currentList.get(i).setJobId(FileUtils.generateUuid());
                // Each task is saved right after it gets its id, so the stored record and the
                // in-memory task carry the same id.
                settings.savePendingTask(currentList.get(i), currentList.get(i).getConversionType());
            }
        }

        // The updated list is written back to PurchaseStore.
        PurchaseStore.getInstance(this).setTasks(currentList);
    }

    /**
     * Stores whether the installed Play services package meets a minimum version code.
     */
    private void updatePlayServicesFlag() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // The threshold is compared with the installed package's versionCode. A missing
            // package throws NameNotFoundException, which is only logged, so the stored flag keeps
            // its earlier value.
            boolean updated = info.versionCode >= 9000000;

            if (updated) {
                settings.setPlayServicesUpdated(true);
            } else {
                settings.setPlayServicesUpdated(false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Decides whether to show the update prompt after a successful remote config fetch.
     */
    private void checkAppVersionPrompt() {
        long remoteVer = remoteConfig.getLong("app_version_image_to_text");

        // getLong returns the fetched value, or the default from the XML resource. The prompt
        // logic runs only when that number is larger than the one compiled into this comparison.
        if (3000006 < remoteVer) {
            if (!settings.isUpdateReminderPostponed()) {
                showUpdateDialog();
            } else {
                // Worked example: a stored count of 9 becomes 10 and 10 % 10 == 0, so the dialog
                // shows. The next check stores 11 and nothing shows until the count reaches 20.
                settings.setUpdatePromptCount(settings.getUpdatePromptCount() + 1);

                // After the first prompt, ask again only every tenth check
                if (settings.getUpdatePromptCount() % 10 == 0) {
                    showUpdateDialog();
                }
            }
        }
    }

    /**
     * Creates an empty photo file in the app's own pictures folder and remembers its path for
     * handleCameraResult.
     */
    private File createImageFile() throws IOException {
        // The timestamp makes the prefix unique to the second, and createTempFile adds random
        // digits and the .jpg suffix.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "IMG_" + timeStamp + "_";
        final File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir is app-specific storage. The file is removed with the app and needs
        // no extra permission on recent platform levels.
        final File file = File.createTempFile(imageFileName, ".jpg", storageDir);

        // The "file:" prefix lets Uri.parse turn this string back into a file URI later.
        cameraImagePath = "file:" + file.getAbsolutePath();
        return file;
    }

    /**
     * Launches the system camera, writing into a file made by createImageFile. The result returns
     * as request code 105.
     */
    private void dispatchCameraIntent() {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no camera app can handle the intent, nothing happens and no message is shown.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File file = null;

            try {
                file = createImageFile();
            } catch (IOException ignored) {
            }
            if (file == null || cameraImagePath == null) {
                Toast.makeText(this, getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                return;
            }

            final Uri cameraUri = FileProvider.getUriForFile(this, "com.cyvetix.imagetotext.fileprovider", file);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(captureIntent, 105);
        }
    }

    /**
     * Stores the Firebase token on every success, and the instance id only on the first success.
     */
    private void fetchFirebaseToken() {

        // The activity-scoped listener is dropped when the activity stops, so a late answer is not
        // delivered to a stopped screen.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseToken = instanceIdResult.getToken();

                settings.setFirebaseToken(firebaseToken);

                // The saved flag keeps the first instance id, even if a later answer differs.
                if (!settings.isInstanceIdSaved()) {

                    settings.setInstanceId(instanceIdResult.getId());
                    settings.setInstanceIdSaved(true);
                }

            }
        });
    }

    /**
     * Offers the business extension. It shows its price if known, records a "0" outcome on
     * Dismiss, and starts the purchase flow with request code 207 when the offer card is tapped.
     */
    public void showNewPurchaseDialog() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View content = inflater.inflate(R.layout.new_in_app_purchase_dialog, null);
        final ImageView incrementedPriceShoppingIcon = content.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        final CardView incrementedPriceOffer = content.findViewById(R.id.all_conversinos_pack_offer);
        final TextView incrementedPriceOfferPrice = content.findViewById(R.id.all_conversinos_pack_offer_price);
        // The price is known only after PurchaseCheckTask has read the inventory. Until then a
        // shopping icon takes its place.
        if (PurchaseStore.getInstance(this).getExtensionPrice() != null) {
            incrementedPriceOfferPrice.setVisibility(View.VISIBLE);
            incrementedPriceOfferPrice.setText(PurchaseStore.getInstance(this).getExtensionPrice());
        } else {
            incrementedPriceShoppingIcon.setVisibility(View.VISIBLE);
        }


        // Stored in promptDialog so the button and card handlers can close it.
        promptDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(content)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConversionStorage analyticsStorage = new ConversionStorage(MainActivity.this);
                        String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());

                        // Dismiss records a "0" outcome for the extension, together with the
                        // current queue size.
                        analyticsStorage.record(
                                "ImagetoText",
                                settings.getUserId(),
                                settings.getDeviceId(),
                                settings.getInstallDate(),
                                "extension",
                                settings.getAppVersion(),
                                "popUpDialog",
                                conversionsInQueue,
                                "0",
                                settings.getLanguage(),
                                settings.getCurrency(),
                                settings.getCountry()
                        );

                        promptDialog.dismiss();
                    }
                })
                .create();

        promptDialog.show();
        // Applied after show(). It still stops back presses from closing the dialog, leaving
        // Dismiss and the offer card as the ways out.
        promptDialog.setCancelable(false);
        // Marked shown at once, so onPostExecute in PurchaseCheckTask does not offer it again.
        settings.setPurchasePromptShown(true);

        incrementedPriceOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The purchase flow needs finished setup. Otherwise setup is started again,
                    // with the same listener, for a later attempt.
                    if (billingHelper != null && billingHelper.setupDone) {
                        // A null businessProduct or any launch error ends in the catch below with
                        // the same toast. Either way the dialog is closed.
                        billingHelper.launchPurchaseFlow(MainActivity.this, businessProduct.getSku(),
                                207, extensionPurchaseListener, null);
                    } else {
                        if (billingHelper != null) {
                            billingHelper.startSetup(setupListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                            Toast.LENGTH_LONG).show();
                }
                promptDialog.dismiss();
            }
        });

    }

    /**
     * promptDialog is shared with showNewPurchaseDialog, so the listeners dismiss whichever dialog
     * was opened last.
     */
    public void showFreeConversionDialog() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View content = inflater.inflate(R.layout.free_conversion_layout3, null);
        final LinearLayout purchaseLayout = content.findViewById(R.id.dialog_purchase);
        final TextView freeConversionPurchasePrice = content.findViewById(R.id.dialog_purchase_price);
        final LinearLayout freeConversionLayout = content.findViewById(R.id.dialog_free_conversion);
        if (PurchaseStore.getInstance(this).getLifetimePrice() != null) {
            freeConversionPurchasePrice.setText(PurchaseStore.getInstance(this).getLifetimePrice());
        }

        promptDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(content)
                .create();
        // A transparent window background lets the layout draw its own shape. requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(promptDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        promptDialog.show();

        // Purchase area: starts the lifetime purchase flow with request code 202.
        // lifetimePurchaseListener starts the waiting conversion once the purchase succeeds.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (billingHelper != null && billingHelper.setupDone) {
                        billingHelper.launchPurchaseFlow(MainActivity.this, lifetimeProduct.getSku(),
                                202, lifetimePurchaseListener, null);
                    } else {
                        if (billingHelper != null) {
                            billingHelper.startSetup(setupListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                            Toast.LENGTH_LONG).show();
                }
                promptDialog.dismiss();
            }
        });

        // Free conversion area: records a "0" lifetime outcome and converts the selection without
        // a purchase.
        freeConversionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversionStorage analyticsStorage = new ConversionStorage(MainActivity.this);
                String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());

                analyticsStorage.record(
                        "ImagetoText",
                        settings.getUserId(),
                        settings.getDeviceId(),
                        settings.getInstallDate(),
                        "lifetime",
                        settings.getAppVersion(),
                        "popUpDialog",
                        conversionsInQueue,
                        "0",
                        settings.getLanguage(),
                        settings.getCurrency(),
                        settings.getCountry()
                );
                startConversion();
                promptDialog.dismiss();
            }
        });
    }

    /**
     * Lets the user convert selected images to PDF or to text. A single image with a known
     * pendingUri goes through the cropper first.
     */
    public void showImageConversionDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_for_image, null);
        LinearLayout pdfOption = textEntryView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout textOption = textEntryView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(textEntryView).create();

        dialog.show();
        pdfOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every selected file gets the same converter, even though only the first file's
                // extension chose this dialog.
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_PDF");
                }
                // Zero or one selected file with a known pendingUri goes through the cropper first.
                // A larger selection, or no pendingUri, goes straight to conversion.
                if (selectedFiles.size() <= 1 && pendingUri != null) {
                    try {
                        // The image bytes are handed to ImageScanner before the cropper opens. A
                        // read failure is only logged and the cropper still starts.
                        InputStream is = getContentResolver().openInputStream(pendingUri);
                        ImageScanner.setImageBytes(readBytes(is));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    cropToPdf = true;
                    // Crop settings: guidelines on touch, rotation both ways, no flipping, JPEG
                    // output at quality 90, a 5 percent initial padding and the primary colour for
                    // lines and corners. The result returns through onActivityResult.
                    CropImage.activity(pendingUri).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                            .setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(false).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90)
                            .setInitialCropWindowPaddingRatio(0.05f).setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary)).setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary)).setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary))
                            .start(MainActivity.this);
                } else {
                    // Directly convert files
                    startConversion();
                }

                dialog.dismiss();
            }
        });
        textOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("CC-IMG2TXT");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_TEXT");
                }
                // Same flow as the PDF option above. Only the converter, the type and the
                // cropToPdf value differ.
                if (selectedFiles.size() <= 1 && pendingUri != null) {
                    try {
                        InputStream is = getContentResolver().openInputStream(pendingUri);
                        ImageScanner.setImageBytes(readBytes(is));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    cropToPdf = false;
                    CropImage.activity(pendingUri).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                            .setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(false).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90)
                            .setInitialCropWindowPaddingRatio(0.05f).setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary)).setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary)).setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary))
                            .start(MainActivity.this);
                } else {
                    startConversion();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the user to update. Later sets the postponed flag, which makes checkAppVersionPrompt
     * prompt only on every tenth check, and Update opens the store listing through a chooser.
     */
    public void showUpdateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View updatePromptView = inflater.inflate(R.layout.new_version_available, null);

        promptDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(updatePromptView)
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once postponed, the flag stays set in this class, so later prompts
                        // follow the every-tenth-check rule.
                        settings.setUpdateReminderPostponed(true);
                        promptDialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chooser is started only if the package manager reports an activity
                        // for it; otherwise a toast is shown.
                        String url = "https://play.google.com/store/apps/details?id=com.cyvetix.imagetotext";
                        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.complete_action_using));
                        boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }
                        promptDialog.dismiss();
                    }
                }).create();
        promptDialog.show();
    }

    /**
     * Conversion choices for PDF input: Word, Excel, PowerPoint, image, AutoCAD or text. Each
     * option sets the same string as converter and as conversion type on every selected file, then
     * converts.
     */
    public void showConversionTypeDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog, null);
        LinearLayout word = textEntryView.findViewById(R.id.word_conversion);
        LinearLayout excel =  textEntryView.findViewById(R.id.excel_conversion);
        LinearLayout ppt =  textEntryView.findViewById(R.id.powerpoint_conversion);
        LinearLayout image =  textEntryView.findViewById(R.id.image_conversion);
        LinearLayout autocad = textEntryView.findViewById(R.id.autocad_conversion);
        LinearLayout text =  textEntryView.findViewById(R.id.text_conversion);
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(textEntryView).create();

        dialog.show();
        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2DOC");
                    selectedFiles.get(i).setConversionType("PDF2DOC");
                }
                // startConversion queues the files and refreshes the list itself on success. The
                // later updateUI refreshes again after the dialog closes.
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2XLS");
                    selectedFiles.get(i).setConversionType("PDF2XLS");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        ppt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2PPTX");
                    selectedFiles.get(i).setConversionType("PDF2PPTX");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2JPEG");
                    selectedFiles.get(i).setConversionType("PDF2JPEG");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        autocad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2DWG");
                    selectedFiles.get(i).setConversionType("PDF2DWG");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("PDF2TXT");
                    selectedFiles.get(i).setConversionType("PDF2TXT");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Conversion choices for Publisher input. The PDF option uses 2PDF as converter with PUB2PDF
     * as type, while the Word option uses the same string for both.
     */
    public void showPubConversionDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_for_pub, null);
        LinearLayout pdfOption = textEntryView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout wordOption = textEntryView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(textEntryView).create();

        dialog.show();
        pdfOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    selectedFiles.get(i).setConversionType("PUB2PDF");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
        wordOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("CC-PUB2DOC");
                    selectedFiles.get(i).setConversionType("CC-PUB2DOC");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Rating prompt shown after a successful conversion, gated by settings.shouldShowRateDialog.
     */
    public void showRateDialog() {
        // Rate and No thanks turn the prompt off for good, while Contact support and Remind me
        // later leave it on, so it can appear after a later success.
        if (settings.shouldShowRateDialog()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View rateDialogView = inflater.inflate(R.layout.rate_us_layout2, null);
            LinearLayout rate = rateDialogView.findViewById(R.id.rate_able2doc);
            LinearLayout contactSupport = rateDialogView.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout noThanks = rateDialogView.findViewById(R.id.no_thanks);
            LinearLayout remindMeLater = rateDialogView.findViewById(R.id.rate_remind_me_later);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(rateDialogView).show();
            // Kept in rateDialog so the rate dialog can be dismissed from outside these
            // handlers.
            rateDialog = dialog;

            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://play.google.com/store/apps/details?id=com.cyvetix.imagetotext";
                    Intent rateIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.complete_action_using));
                    boolean isIntentSafe = getPackageManager().queryIntentActivities(rateIntent, 0).size() > 0;
                    if (isIntentSafe) {
                        startActivity(rateIntent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    // The prompt is switched off whether or not an app could open the store link.
                    settings.setShowRateDialog(false);
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (UI)", "Successful download"));
                    analytics.logEvent("A_Rate_and_recommend_app", FileUtils.createBundle("Rate_UI", "Successful download", null, null));
                    dialog.dismiss();
                }
            });
            contactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mailto = "mailto:" + Uri.encode("support@company.example");
                    Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                    sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                    // The three subjects differ only in trailing punctuation ("...", "." or none),
                    // so the edition can be told from the subject line alone.
                    if (settings.isPremium()) {
                        sendToIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                    } else if (settings.isBusinessOwned()) {
                        sendToIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                    } else {
                        sendToIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                    }

                    Intent intent = Intent.createChooser(sendToIntent, getString(R.string.contact_us_via));
                    boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                    if (isIntentSafe) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });

            noThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setShowRateDialog(false);
                    dialog.dismiss();
                }
            });

            remindMeLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only closes the dialog; the stored flag stays on.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Show the dialog offering conversion of the selected files to PDF
     */
    public void showPdfConversionDialog() {

        // Single-option dialog that converts the selected documents to PDF. The icon and label
        // come from the first file, so selectedFiles must not be empty.
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_2pdf, null);
        LinearLayout linearLayout = textEntryView.findViewById(R.id.word_conversion);
        ImageView iconView = textEntryView.findViewById(R.id.input_conversion_icon);
        ImageView conversionCheckIcon = textEntryView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView conversionLockIcon = textEntryView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView priceText = textEntryView.findViewById(R.id.conversion_price_text_2pdf);
        TextView typeText = textEntryView.findViewById(R.id.conversion_type_text);
        TextView subTypeText = textEntryView.findViewById(R.id.conversion_type_subtitle);

        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), FileUtils.getExtensionIconRes(selectedFiles.get(0))));
        typeText.setText(FileUtils.getConversionLabel(selectedFiles.get(0), this));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(textEntryView).create();
        dialog.show();

        // The option is always drawn unlocked: check icon visible, lock and price hidden.
        conversionCheckIcon.setVisibility(View.VISIBLE);
        conversionLockIcon.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);
        subTypeText.setText(getString(R.string.unlocked_conversion));

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    // The conversion type is derived from the first file and applied to every
                    // file, together with the 2PDF converter.
                    selectedFiles.get(i).setConversionType(FileUtils.getConversionType(selectedFiles.get(0)));
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Show the conversion type dialog for XPS files
     */
    public void showXpsConversionDialog() {
        // Conversion choices for XPS input: PDF, Word, Excel or PowerPoint. Each option sets the
        // same string as converter and type on every selected file.
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_for_xps, null);
        LinearLayout xpsToPdf = textEntryView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWord =  textEntryView.findViewById(R.id.xps_to_word_conversion);
        LinearLayout xpsToExcel =  textEntryView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerpoint = textEntryView.findViewById(R.id.xps_to_powerpoint_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(textEntryView).create();

        dialog.show();
        xpsToPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("XPS2PDF");
                    selectedFiles.get(i).setConversionType("XPS2PDF");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });

        xpsToWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("XPS2DOC");
                    selectedFiles.get(i).setConversionType("XPS2DOC");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });

        xpsToExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("XPS2XLS");
                    selectedFiles.get(i).setConversionType("XPS2XLS");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });

        xpsToPowerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("XPS2PPT");
                    selectedFiles.get(i).setConversionType("XPS2PPT");
                }
                startConversion();
                dialog.dismiss();
                updateUI();
            }
        });
    }

    /**
     * Queues the selected files and starts the conversion service or the PDF creation job. Three
     * checks come first, each with its own toast: connectivity, a non-empty selection, and a known
     * type and extension on the first file.
     */
    public void startConversion() {
        // FileUtils.isSupported acts as the connectivity check here; when it is false nothing is
        // queued and no_connection is shown.
        if (FileUtils.isSupported(getApplicationContext())) {
            if (selectedFiles != null && selectedFiles.size() > 0) {
                if (selectedFiles.get(0).getConversionType() != null && selectedFiles.get(0).getExtension() != null) {

                    // The queued and active flags are set before any job starts, so the stored
                    // state already shows a running conversion.
                    settings.setQueued(false);
                    settings.setActive(true);

                    // Image types with a pdf extension are queued like any other document. Other
                    // image files are handed to PDFCreationJob.start and are not added to the
                    // lists here.
                    if (selectedFiles.get(0).getConversionType().equals("IMAGE_TO_TEXT") || selectedFiles.get(0).getConversionType().equals("IMAGE_TO_PDF")) {

                        //pdf files go straight to the conversion list
                        if (selectedFiles.get(0).getExtension().equals("pdf")) {
                            // Each file is added in four places: the in-memory conversions and
                            // tasks, and the stored tasks and pending tasks in settings.
                            for (int t = 0; t < selectedFiles.size(); t++) {
                                PurchaseStore.getInstance(this).getConversions().add(selectedFiles.get(t));
                                PurchaseStore.getInstance(this).getTasks().add(selectedFiles.get(t));
                                settings.addTask(selectedFiles.get(t));
                                settings.addPendingTask(selectedFiles.get(t));
                            }

                            //start conversion
                            ConversionService.start();

                        } else {
                            //start pdf creation
                            PDFCreationJob.start(this, 1, 2, 1);
                        }
                    } else {

                        //add to conversion list.
                        for (int t = 0; t < selectedFiles.size(); t++) {
                            PurchaseStore.getInstance(this).getConversions().add(selectedFiles.get(t));
                            PurchaseStore.getInstance(this).getTasks().add(selectedFiles.get(t));
                            settings.addTask(selectedFiles.get(t));
                            settings.addPendingTask(selectedFiles.get(t));
                        }

                        //start conversion
                        ConversionService.start();

                    }

                    // Hidden here because the list now has entries; updateUI hides it again after
                    // its reload.
                    emptyStateView.setVisibility(View.GONE);

                    updateUI();
                } else {

                    Toast.makeText(this, R.string.cannot_get_file_info, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    //updateUI method
    public void updateUI() {

        // Reloads every list from settings into PurchaseStore, sorts the conversions, attaches a
        // new adapter and switches between the list and the empty-state panel. Many handlers call
        // it after saving a change.
        Crashlytics.log("MainActivity updateUI()");

        //get files
        settings.getFiles();
        // Each PurchaseStore list is set from what settings returns, so the screen follows the
        // stored state. Handlers in this class save their change to settings before calling
        // updateUI.
        PurchaseStore.getInstance(this).setFiles(settings.getFiles());
        PurchaseStore.getInstance(this).setConversions(settings.getConversions());
        PurchaseStore.getInstance(this).setTasks(settings.getTasks());
        PurchaseStore.getInstance(this).setPendingTasks(settings.getPendingTasks());

        // Sorted by date the list keeps queue order; otherwise it is sorted by name.
        if (sortByDate)
            FileUtils.sortConversionsByOrder(PurchaseStore.getInstance(this).getConversions());
        else
            FileUtils.sortConversionsByName(PurchaseStore.getInstance(this).getConversions());

        // specify an adapter
        ConversionAdapter adapter = new ConversionAdapter(this, PurchaseStore.getInstance(this).getConversions(), this);
        // A new adapter is created on each call, over the list just loaded.
        recyclerView.setAdapter(adapter);

        // Empty state: the panel shows at full opacity and its buttons get listeners. A non-empty
        // list hides it and drops those listeners.
        if (PurchaseStore.getInstance(this).getConversions() == null || PurchaseStore.getInstance(this).getConversions().size() == 0) {
            emptyStateView.setVisibility(View.VISIBLE);
            emptyStateView.setAlpha(1);


            //add file button click
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens FileChooserListActivity, whose selection returns as request code 104,
                    // unless fromCameraFlag is set, in which case the add menu toggles.
                    if (fromCameraFlag) {
                        toggleFabMenu();
                    } else {
                        Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                        startActivityForResult(intent, 104);
                    }
                }
            });

            //support button
            if (settings.isPremium()) {
                // The supported-conversions shortcut is shown only to premium users.
                supportedConversionsButton.setVisibility(View.VISIBLE);
                supportedConversionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    }
                });
            } else {
                supportedConversionsButton.setVisibility(View.GONE);
            }
        } else {
            // Listeners are cleared along with the panel, so taps on hidden views do nothing.
            emptyStateView.setVisibility(View.GONE);
            addButton.setOnClickListener(null);
            supportedConversionsButton.setOnClickListener(null);
        }
    }

    /**
     * Sets the premium flag when the id is one of the lifetime products. Any other id leaves the
     * flag as it is, and it is never cleared here.
     */
    public void handlePurchasedSku(String sku) {
        //unlock premium on purchase
        if (sku.equals("com.cyvetix.imagetotext.lifetime") || sku.equals("com.cyvetix.imagetotext.lifetime_push") || sku.equals("com.cyvetix.imagetotext.lifetime_a") || sku.equals("com.cyvetix.imagetotext.lifetime_b") || sku.equals("com.cyvetix.imagetotext.lifetime_1") || sku.equals("com.cyvetix.imagetotext.lifetime_2") || sku.equals("com.cyvetix.imagetotext.lifetime_3") || sku.equals("com.cyvetix.imagetotext.lifetime_4") || sku.equals("com.cyvetix.imagetotext.lifetime_5") || sku.equals("com.cyvetix.imagetotext.lifetime_6") || sku.equals("com.cyvetix.imagetotext.lifetime_7") || sku.equals("com.cyvetix.imagetotext.lifetime_8") || sku.equals("com.cyvetix.imagetotext.lifetime_9") || sku.equals("com.cyvetix.imagetotext.lifetime_10") || sku.equals("com.cyvetix.imagetotext.lifetime_11") || sku.equals("com.cyvetix.imagetotext.lifetime_12") || sku.equals("com.cyvetix.imagetotext.lifetime_13") || sku.equals("com.cyvetix.imagetotext.lifetime_14") || sku.equals("com.cyvetix.imagetotext.lifetime_15")) {

            settings.setPremium(true);
        }
    }

    /**
     * Chooses what happens after files are selected. Premium users get a dialog that fits the
     * extension; everyone else gets image-to-text, through the cropper or the free conversion
     * dialog.
     */
    public void onFileTypeSelected(String name) {
        //get selected file format
        if (settings.isPremium()) {
            // Matches only exact lower-case or all-upper-case extensions. "Jpg" fails every check
            // here, reaches isSupportedExtension, which lower-cases it and accepts it, and so
            // opens the to-PDF dialog. bmp goes the same way.
            if (name.equals("jpg") || name.equals("jpg".toUpperCase())
                    || name.equals("png") || name.equals("png".toUpperCase())
                    || name.equals("jpeg") || name.equals("jpeg".toUpperCase())
                    || name.equals("gif") || name.equals("gif".toUpperCase())
                    || name.equals("tiff") || name.equals("tiff".toUpperCase())
                    || name.equals("tif") || name.equals("tif".toUpperCase())) {
                showImageConversionDialog();
            } else if (name.equals("pdf") || name.equals("pdf".toUpperCase())) {
                showConversionTypeDialog();
            } else if (name.equals("pub") || name.equals("pub".toUpperCase())) {
                showPubConversionDialog();
            } else if (name.equals("xps") || name.equals("xps".toUpperCase())) {
                showXpsConversionDialog();
            } else {
                // Other extensions that isSupportedExtension accepts, such as docx, txt or bmp,
                // get the single to-PDF dialog. Any other extension opens nothing.
                if (isSupportedExtension(name)) {
                    showPdfConversionDialog();
                }
            }
        } else {

            // Non-premium users get no choice: every selected file is set to the image-to-text
            // converter, whatever its extension.
            for (int t = 0; t < selectedFiles.size(); t++) {
                selectedFiles.get(t).setConverter("CC-IMG2TXT");
                selectedFiles.get(t).setConversionType("IMAGE_TO_TEXT");
            }

            //if cropping is enabled, show editor
            if (settings.isCropEnabled()) {
                // Cropping is offered only for a single file with a known pendingUri. Several files,
                // or no URI, skip the editor and convert directly.
                if (selectedFiles.size() <= 1 && pendingUri != null) {
                    try {
                        ImageScanner.setImageBytes(readBytes(getContentResolver().openInputStream(pendingUri)));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }

                    // The crop result reads this flag to keep the text converter.
                    cropToPdf = false;

                    CropImage.activity(pendingUri)
                            .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                            .setAllowRotation(true)
                            .setAllowCounterRotation(true)
                            .setAllowFlipping(false)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setOutputCompressQuality(90)
                            .setInitialCropWindowPaddingRatio(0.05f)
                            .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary))
                            .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary))
                            .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary))
                            .start(this);
                } else {
                    startConversion();
                }
            } else {
                // With cropping turned off, the free conversion dialog decides: its purchase area
                // starts the lifetime purchase and its free area starts the conversion.
                showFreeConversionDialog();
            }
        }
    }

    //register the files found in the storage directory, typed by extension
    public void checkFilesInDirectory() {
        // Registers each file in the output folder with settings, typed by the extensions found in
        // its name, then reloads the file list into PurchaseStore.
        Crashlytics.log("MainActivity checkFilesInDirectory()");

        // When scanning is turned off, nothing is added, but the file list is still reloaded
        // below.
        if (settings.isFileScanEnabled()) {

            File path = ConversionStorage.getOutputDirectory(this);
            if (path != null) {
                // listFiles returns null when the folder cannot be read, and the loop is then
                // skipped.
                final File[] files = path.listFiles();
                if (files != null) {
                    for (int t = 0; t < files.length; t++) {
                        String type = null;
                        // The checks run in order and a later match overwrites an earlier one.
                        // "report.docx" matches both .docx and .doc and gets PDF2DOC, "a.pdf.jpg"
                        // ends as PDF2JPEG, and a mixed-case ".Pdf" matches nothing.
                        if (files[t].getName().contains(".zip") || files[t].getName().contains(".zip".toUpperCase()))
                            type = "ZIP";
                        if (files[t].getName().contains(".pdf") || files[t].getName().contains(".pdf".toUpperCase()))
                            type = "2PDF";
                        if (files[t].getName().contains(".jpg") || files[t].getName().contains(".jpg".toUpperCase()))
                            type = "PDF2JPEG";
                        if (files[t].getName().contains(".docx") || files[t].getName().contains(".docx".toUpperCase()))
                            type = "PDF2DOC";
                        if (files[t].getName().contains(".doc") || files[t].getName().contains(".doc".toUpperCase()))
                            type = "PDF2DOC";
                        if (files[t].getName().contains(".xlsx") || files[t].getName().contains(".xlsx".toUpperCase()))
                            type = "PDF2XLS";
                        if (files[t].getName().contains(".xls") || files[t].getName().contains(".xls".toUpperCase()))
                            type = "PDF2XLS";
                        if (files[t].getName().contains(".pptx") || files[t].getName().contains(".pptx".toUpperCase()))
                            type = "PDF2PPTX";
                        if (files[t].getName().contains(".ppt") || files[t].getName().contains(".ppt".toUpperCase()))
                            type = "PDF2PPTX";
                        if (files[t].getName().contains(".dwg") || files[t].getName().contains(".dwg".toUpperCase()))
                            type = "PDF2DWG";

                        // A name that matches none of the checks is added with a null type.
                        settings.addFile(files[t], type);

                    }
                }
            }

        }

        // Runs whether or not scanning was enabled, so PurchaseStore reflects settings after each
        // call.
        PurchaseStore.getInstance(this).setFiles(settings.getFiles());

    }

    /**
     * Hides the add menu at once without animation, but only when firstRun is set, which the open
     * step of toggleFabMenu does. It then shows the empty-state panel if there are no conversions.
     */
    public void collapseOptionMenu() {
        if (firstRun) {
            cameraButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
            cameraLabel.setVisibility(View.GONE);
            galleryLabel.setVisibility(View.GONE);
            filesButton.setVisibility(View.GONE);
            filesLabel.setVisibility(View.GONE);
            scanDocButton.setVisibility(View.GONE);
            scanDocLabel.setVisibility(View.GONE);
            menuOpen = false;

            firstRun = false;
            // A 1 ms duration snaps the icon back from 135 to 0 degrees without a visible
            // animation.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(fabIcon, "rotation", 135, 0);
            animator.setDuration(1);
            animator.start();

            // With no conversions, the panel comes back at full opacity and taps on it collapse
            // the menu again.
            if (PurchaseStore.getInstance(this).getConversions() == null || PurchaseStore.getInstance(this).getConversions().size() == 0) {
                emptyStateView.setVisibility(View.VISIBLE);
                emptyStateView.setAlpha(1);
                emptyStateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseOptionMenu();
                    }
                });
            }
        }
    }

    /**
     * Marks that the stored list should be refreshed; the open action calls it before leaving for
     * another app.
     */
    public void refreshSettings() {
        settings.setRefreshPending(true);
    }

    // Opens or closes the floating add menu with staggered scale animations.
    public void toggleFabMenu() {

        // menuAnimating works as a lock while an open or close animation runs. Taps that arrive in
        // that time are dropped, so menuOpen flips exactly once per accepted toggle.
        if (!menuAnimating) {

            if (!menuOpen) {

                menuAnimating = true;
                // firstRun marks the menu as open, so collapseOptionMenu and the list-area taps
                // can close it.
                firstRun = true;

                // The icon turns to 135 degrees on open, and the close branch turns it back from
                // 135 to 0.
                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(fabIcon, "rotation", 0f, 135f);
                rotationAnim.setDuration(150);
                rotationAnim.start();

                // The panel is dimmed to 25 percent while the menu is open and restored to full
                // opacity when it closes.
                emptyStateView.setAlpha(0.25f);

                cameraButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                galleryLabel.setVisibility(View.VISIBLE);
                cameraLabel.setVisibility(View.VISIBLE);

                // The same openCvSupported check gates visibility, listener and animations, so the
                // scanner entries stay hidden and inert when OpenCV is not loaded.
                if (openCvSupported) {

                    scanDocButton.setVisibility(View.VISIBLE);
                    scanDocLabel.setVisibility(View.VISIBLE);
                    scannerRow.setVisibility(View.VISIBLE);

                }

                // The device-files entry is offered only to premium users.
                if (settings.isPremium()) {

                    filesButton.setVisibility(View.VISIBLE);
                    filesLabel.setVisibility(View.VISIBLE);

                }

                // The camera listener is set again on every open. The close step clears it, so a
                // shrinking entry does not respond.
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With OpenCV, TakePhotoActivity is used once the camera permission is
                        // granted; without it, the system camera is used. The use case is logged
                        // after either path, even when only the permission dialog appeared.
                        if (openCvSupported) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                    Intent intent = new Intent(MainActivity.this, TakePhotoActivity.class);
                                    startActivity(intent);

                                } else {

                                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                    View dialogView = inflater.inflate(R.layout.camera_dialog_info, null);

                                    final AlertDialog cameraPermisAlert = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                            .setView(dialogView)
                                            .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                                    cameraPermisAlert.setCancelable(false);
                                    cameraPermisAlert.setCanceledOnTouchOutside(false);
                                    cameraPermisAlert.show();

                                    Button b = cameraPermisAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

                                            cameraPermisAlert.dismiss();

                                        }
                                    });

                                }

                            } else {

                                Intent intent = new Intent(MainActivity.this, TakePhotoActivity.class);
                                startActivity(intent);

                            }
                        }
                        else {

                            dispatchCameraIntent();

                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Camera"));

                        analytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Camera",null,null));

                    }
                });

                if (openCvSupported) {

                    // The scanner needs the camera permission. A refusal leads to the dialog that
                    // requests code 206, and the use case is logged either way.
                    scanDocButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)
                                        == PackageManager.PERMISSION_GRANTED) {

                                    Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                                    startActivity(intent);

                                } else {

                                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                    View dialogView = inflater.inflate(R.layout.camera_dialog_info, null);

                                    final AlertDialog cameraPermisAlert = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                            .setView(dialogView)
                                            .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                                    cameraPermisAlert.setCancelable(false);
                                    cameraPermisAlert.setCanceledOnTouchOutside(false);
                                    cameraPermisAlert.show();

                                    Button b = cameraPermisAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_SCANNER_CAMERA);

                                            cameraPermisAlert.dismiss();
                                        }
                                    });
                                }
                            } else {

                                Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                                startActivity(intent);

                            }

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Scanner"));

                            analytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Scanner",null,null));

                        }
                    });

                }

                galleryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clearing pendingUri sends the later crop result through the type dialog,
                        // not straight to conversion.
                        pendingUri = null;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        if (!settings.allowsMultiple() && !settings.isPremium()) {

                            startActivityForResult(intent, CHOOSE_FILE_REQUESTCODE);

                        } else {

                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, 101);

                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Gallery"));

                        analytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Gallery",null,null));

                    }
                });

                if (settings.isPremium()) {

                    // Premium-only device-files entry. It accepts any MIME type and always returns
                    // through request code 101, which handleIncomingIntent reads.
                    filesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            pendingUri = null;

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                            if (settings.allowsMultiple() || settings.isPremium())
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                            intent.setType(("*/*"));
                            startActivityForResult(intent, 101);

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Files"));

                            analytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Files",null,null));

                        }
                    });

                }

                // Shrink the menu entries instantly so they can grow in afterwards
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);

                // Each entry is first set to scale 0 with a zero-length animation, so the grow
                // animations below start from nothing.
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryButton, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryLabel, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                if (settings.isPremium()) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesButton, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesLabel, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                }

                if (openCvSupported) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocButton, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocLabel, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                }

                // Grow-in order with start delays: camera at 80 ms, then scanner at 140, gallery
                // at 200 and files at 260 with OpenCV; without OpenCV, gallery at 140 and files at
                // 200. Each runs 200 ms.
                PropertyValuesHolder pvhXShow = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                PropertyValuesHolder pvhYShow = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhXShow, pvhYShow);
                objectAnimator.setDuration(200);
                objectAnimator.setStartDelay(80);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhXShow, pvhYShow);
                objectAnimator.setDuration(200);
                objectAnimator.setStartDelay(80);
                objectAnimator.start();

                if (openCvSupported) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocButton, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocLabel, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryButton, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(200);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryLabel, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(200);
                    objectAnimator.start();

                    if (settings.isPremium()) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesButton, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(260);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesLabel, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(260);
                        objectAnimator.start();

                    }

                } else {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryButton, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryLabel, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    if (settings.isPremium()) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesButton, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(200);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesLabel, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(200);
                        objectAnimator.start();

                    }

                }

                Handler handler = new Handler(getMainLooper());
                Runnable releaseLock = new Runnable() {
                    @Override
                    public void run() {

                        menuAnimating = false;

                    }
                };

                // The lock is released at the last start delay plus 180 ms: 260 + 180 = 440 with
                // OpenCV and premium, 200 + 180 = 380 with one of the two, and 140 + 180 = 320
                // with neither.
                if (openCvSupported) {

                    if (settings.isPremium())
                        handler.postDelayed(releaseLock, 440);
                    else
                        handler.postDelayed(releaseLock, 380);

                } else {

                    if (settings.isPremium())
                        handler.postDelayed(releaseLock, 380);
                    else
                        handler.postDelayed(releaseLock, 320);

                }

            } else {

                // Close branch: the icon turns back while entries shrink in reverse order. A
                // delayed runnable then hides them and restores the panel.
                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(fabIcon, "rotation", 135f, 0f);
                rotationAnim.setDuration(150);
                rotationAnim.start();

                // The lock is set here too, so taps during the close animation are dropped.
                menuAnimating = true;

                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);

                // Shrink order for premium users: files at 60 ms, gallery at 120, then scanner at
                // 180 and camera at 240 with OpenCV, or camera at 180 without. Non-premium users
                // start with gallery at 60.
                if (settings.isPremium()) {

                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesButton, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(filesLabel, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryButton, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(120);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryLabel, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(120);
                    objectAnimator.start();

                    if (openCvSupported) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(240);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(240);
                        objectAnimator.start();

                    } else {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                    }

                } else {

                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryButton, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryLabel, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    if (openCvSupported) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanDocLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                    } else {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraButton, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraLabel, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                    }

                }

                // Runs after the shrink animations end. It removes the entry listeners, hides the
                // entries, releases the lock and restores the empty-state panel when there are no
                // conversions.
                Handler handler = new Handler(getMainLooper());
                Runnable hideEntries = new Runnable() {
                    @Override
                    public void run() {

                        // Listeners are removed from the gallery and camera buttons and from the
                        // files and scan labels. The hidden files and scan buttons keep theirs,
                        // and the open step sets new ones anyway.
                        galleryButton.setOnClickListener(null);
                        cameraButton.setOnClickListener(null);
                        filesLabel.setOnClickListener(null);
                        scanDocLabel.setOnClickListener(null);

                        // Only the buttons become GONE. The labels stay at scale 0 until the next
                        // open grows them, or until collapseOptionMenu hides them.
                        galleryButton.setVisibility(View.GONE);
                        cameraButton.setVisibility(View.GONE);
                        filesButton.setVisibility(View.GONE);
                        scanDocButton.setVisibility(View.GONE);

                        // firstRun is cleared here, since the menu is no longer open.
                        menuAnimating = false;
                        firstRun = false;

                        // The info panel and its click targets come back only when no conversions
                        // are stored, whether the list is null or empty. Otherwise the panel is
                        // hidden and its listeners are removed.
                        if ((PurchaseStore.getInstance(MainActivity.this).getConversions() == null) ||
                                                         (PurchaseStore.getInstance(MainActivity.this).getConversions().size() == 0)) {

                            emptyStateView.setVisibility(View.VISIBLE);
                            emptyStateView.setAlpha(1);

                            emptyStateView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    collapseOptionMenu();

                                }
                            });

                            // The add icon gets its toggle listener here only when there are no
                            // conversions. In the other case it is set to null.
                            addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toggleFabMenu();
                                }
                            });

                            if (settings.isPremium()) {

                                supportedConversionsButton.setVisibility(View.VISIBLE);

                                supportedConversionsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));

                                    }
                                });
                            }
                            else {
                                supportedConversionsButton.setVisibility(View.GONE);
                            }
                        }
                        else {

                            emptyStateView.setVisibility(View.GONE);

                            addButton.setOnClickListener(null);
                            supportedConversionsButton.setOnClickListener(null);

                        }

                    }
                };

                // Hide delay equals the last shrink start plus 200 ms: 240 + 200 = 440 with OpenCV
                // and premium, 180 + 200 = 380 with one of the two, and 120 + 200 = 320 with
                // neither, so entries vanish as their shrink ends.
                if (settings.isPremium()) {

                    if  (openCvSupported) {
                        handler.postDelayed(hideEntries, 440);
                    }
                    else {
                        handler.postDelayed(hideEntries, 380);
                    }
                }
                else {

                    if  (openCvSupported) {
                        handler.postDelayed(hideEntries, 380);
                    }
                    else {
                        handler.postDelayed(hideEntries, 320);
                    }


                }

            }

            // This runs only for accepted calls. menuOpen therefore stays false while the menu
            // is closed and true while it is open.
            menuOpen = !menuOpen;
        }

    }

    /**
     * Turns a picker or share intent into tasks in selectedFiles and hands the first file's
     * extension to onFileTypeSelected. Clip data is read when present; otherwise the single data
     * URI is used.
     */
    public void handleIncomingIntent(Intent intent) {

        // The selection is rebuilt from scratch for each intent.
        selectedFiles.clear();

        if (intent != null) {

            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                // Each item becomes a task through createConversionJob. Items it rejects are left
                // out, after the toast it shows.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri nextUri = clipData.getItemAt(i).getUri();

                    // Only a single shared item sets pendingUri and the file info, which the image
                    // dialog needs before it can crop.
                    if (clipData.getItemCount() == 1) {
                        readFileInfo(nextUri);
                        pendingUri = nextUri;
                    }

                    ConversionTask job = createConversionJob(nextUri);
                    if (job != null) {
                        selectedFiles.add(job);
                    }

                    // Non-free users keep only the first item. For example, three shared images
                    // give one task with pendingUri set to the first, while a free user gets three
                    // tasks and pendingUri keeps its earlier value.
                    if (i == 0 && !isFreeUser) {
                        pendingUri = nextUri;
                        break;
                    }
                }
            } else {

                // Without clip data the single data URI is used and its file info is read at once.
                Uri uri = intent.getData();
                pendingUri = uri;
                readFileInfo(pendingUri);

                ConversionTask job = createConversionJob(uri);
                if (job != null) {
                    selectedFiles.add(job);
                }

            }

            // More than 100 files stops here with a toast. selectedFiles keeps the tasks already
            // built.
            if (selectedFiles.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedFiles.size() > 0 && selectedFiles.get(0).getExtension() != null) {

                String fileType = selectedFiles.get(0).getExtension();

                // One only_one_type toast is shown per differing file, and the flow still
                // continues with the first file's extension. For example jpg, png, jpg gives one
                // toast and then onFileTypeSelected with jpg.
                for (int i = 1; i < selectedFiles.size(); i++) {
                    if (!fileType.equals(selectedFiles.get(i).getExtension())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                    }
                }

                // The first file's extension selects the dialog for the whole selection.
                onFileTypeSelected(fileType);

            } else {

                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Opens the long-press dialog for one list entry, chosen by its status. Handlers act on the
     * entry found at position in the PurchaseStore conversions when tapped, not on the
     * conversionTask object passed in.
     */
    public void showContextMenu(final ConversionTask conversionTask, final int position){
        collapseOptionMenu();
        // Statuses 1, 10, 2 and 3 offer cancel. The code's own log labels call 1 and 10 uploading,
        // 3 downloading and 2 converting.
        if(conversionTask.getStatus() == 1 || conversionTask.getStatus() == 10 || conversionTask.getStatus() == 2 || conversionTask.getStatus() == 3) {
            final View cancelView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_cancel, null);
            View cancelBtn = cancelView.findViewById(R.id.action_cancel);

            final AlertDialog cDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(cancelView)
                    .create();

            cDialog.show();

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The branch is picked from the entry's status at the moment of the tap, so an
                    // entry that moved on after the dialog opened takes the branch of its new
                    // status.
                    if (PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 1 || PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 10) {
                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setStatus(8);
                        PurchaseStore.getInstance(MainActivity.this).setUploadCancelled(true);
                        PurchaseStore.getInstance(MainActivity.this).setUploadProgress(0);
                        // Cancelling by tag stops every upload worker, not only this entry's. The
                        // store's cancel flag and zeroed progress make the change visible to other
                        // code that reads them.
                        WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Uploading"));
                        analytics.logEvent("A_Conversions", FileUtils.createBundle("Cancelled",  "Uploading", null, null));
                        if(settings.isPremium()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled", "Uploading"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Cancelled",  "Uploading", null, null));
                        }
                    } else if(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 3){
                        // A cancelled download is set to 9, which later offers a retry of the
                        // download. A cancelled upload is set to 8, which offers a retry of the
                        // upload.
                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setStatus(9);
                        PurchaseStore.getInstance(MainActivity.this).setDownloadCancelled(true);
                        PurchaseStore.getInstance(MainActivity.this).setDownloadProgress(0);
                        WorkManager.getInstance().cancelAllWorkByTag("download_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Downloading"));
                        analytics.logEvent("A_Conversions", FileUtils.createBundle("Cancelled",  "Downloading", null, null));
                        if(settings.isPremium()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled", "Downloading"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Cancelled",  "Downloading", null, null));
                        }
                    } else {
                        // Any other cancellable status is set to 7, so the next long press offers
                        // only removal.
                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setStatus(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Converting"));
                        analytics.logEvent("A_Conversions", FileUtils.createBundle("Cancelled",  "Converting", null, null));
                        if(settings.isPremium()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled", "Converting"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Cancelled",  "Converting", null, null));
                        }
                    }
                    // The entry is saved and the list marked changed before updateUI reloads it
                    // from settings.
                    settings.updateConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.setListChanged(true);
                    updateUI();
                    cDialog.dismiss();
                }
            });
        }

        // Statuses 5, 6 and 7 offer only removal from the list.
        if(conversionTask.getStatus() == 6 || conversionTask.getStatus() == 5 || conversionTask.getStatus() == 7) {
            final View removeListView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_remove, null);
            View removeListBtn = removeListView.findViewById(R.id.action_remove_from_list);

            final AlertDialog removeListDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(removeListView)
                    .create();

            removeListDialog.show();

            removeListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The size check guards the get and the remove. position must still point at
                    // this entry when the button is tapped.
                    if (PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        settings.removeIncompleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI();
                    removeListDialog.dismiss();
                }
            });

        }

        // Status 8 offers a retry of the upload, or removal.
        if(conversionTask.getStatus() == 8){
            final View tryAgainView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View removeListBtn = tryAgainView.findViewById(R.id.action_remove_from_list);
            View tryAgainBtn = tryAgainView.findViewById(R.id.action_try_again);
            final View tryAgainIcon = tryAgainView.findViewById(R.id.action_try_again_ui);

            final AlertDialog tryAgainDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(tryAgainView)
                    .create();

            tryAgainDialog.show();

            tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    RotateAnimation rotate = new RotateAnimation(
                            0, 360,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(300);

                    tryAgainIcon.startAnimation(rotate);

                    // The retry is a copy of the failed entry with status 1, state RUNNING, a new
                    // start time and a new temporary name. The old stored records are deleted
                    // before the copy is queued.
                    ConversionTask retryTask = new ConversionTask();
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), retryTask);
                    retryTask.setStatus(1);
                    retryTask.setWorkState("RUNNING");
                    retryTask.setStartTime(System.currentTimeMillis());
                    retryTask.setStartTime(System.currentTimeMillis());

                    // A new temporary name keeps the retried upload apart from the failed one.
                    String uniqueFileName = FileUtils.generateTempName();
                    retryTask.setTempName(uniqueFileName);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Upload failed"));
                    analytics.logEvent("A_UI_Actions", FileUtils.createBundle( "Try_again_UI", "List", "Try_again_Status", "Upload failed"));

                    // The copy becomes the only selected file, so startConversion queues exactly
                    // this task.
                    selectedFiles.clear();
                    selectedFiles.add(retryTask);
                    settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.deleteUploadRecord(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));

                    Handler handler = new Handler(getMainLooper());
                    // startConversion runs 200 ms later on the main looper, after the dialog below
                    // has already been dismissed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startConversion();
                        }
                    },200);
                    tryAgainDialog.dismiss();

                }
            });

            removeListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        settings.removeIncompleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI();
                    tryAgainDialog.dismiss();
                }
            });
        }

        // Status 9 offers a retry of the download, or removal.
        if(conversionTask.getStatus() == 9){
            final View tryAgainView = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View removeListBtn = tryAgainView.findViewById(R.id.action_remove_from_list);
            View tryAgainBtn = tryAgainView.findViewById(R.id.action_try_again);
            final View tryAgainIcon = tryAgainView.findViewById(R.id.action_try_again_ui);

            final AlertDialog tryAgainDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(tryAgainView)
                    .create();

            tryAgainDialog.show();

            tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    RotateAnimation rotate = new RotateAnimation(
                            0, 360,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(300);

                    tryAgainIcon.startAnimation(rotate);

                    ConversionTask retryTask = new ConversionTask();
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), retryTask);
                    retryTask.setStatus(3);
                    // The download retry keeps the entry's data with status 3 and parks it in
                    // PurchaseStore as the pending download. The stored records are swapped for
                    // the copy before DownloadHelper runs 200 ms later.
                    PurchaseStore.getInstance(MainActivity.this).setPendingDownload(retryTask);
                    settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.deleteDownloadRecord(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.insertConversion(retryTask);
                    settings.insertDownloadRecord(retryTask);


                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Download failed"));
                    analytics.logEvent("A_UI_Actions", FileUtils.createBundle( "Try_again_UI", "List", "Try_again_Status", "Download failed"));


                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadHelper = new DownloadHelper(MainActivity.this);
                            downloadHelper.startDownload();
                            updateUI();
                        }
                    },200);
                    tryAgainDialog.dismiss();

                }
            });

            removeListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        settings.removeIncompleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI();
                    tryAgainDialog.dismiss();
                }
            });
        }

        // Status 4 opens the full menu: open, share, rename, remove from list, delete and details.
        if(conversionTask.getStatus() == 4) {
            final View menuView = LayoutInflater.from(this).inflate(R.layout.context_menu_dialog, null);
            View open = menuView.findViewById(R.id.action_open);
            View share = menuView.findViewById(R.id.action_share);
            View rename = menuView.findViewById(R.id.action_rename);
            View removeFromList = menuView.findViewById(R.id.action_remove_from_list);
            View delete = menuView.findViewById(R.id.action_delete);
            View details = menuView.findViewById(R.id.action_details);

            final AlertDialog optionsDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(menuView)
                    .create();
            optionsDialog.show();

            //open file
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file is found through the entry's stored path.
                    File file = new File(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFilePath());
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent chooser;

                    //check SDK and use FileProvider if necessary
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.cyvetix.imagetotext.fileprovider", file);
                        String type = ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        openIntent.setDataAndType(fileUri, type);
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        chooser = Intent.createChooser(openIntent, getString(R.string.open_file));
                    } else {
                        Uri fileUri = Uri.fromFile(file);
                        String type = ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        openIntent.setDataAndType(fileUri, type);
                        chooser = Intent.createChooser(openIntent, getString(R.string.open_file));
                    }

                    //check that there is an app installed to open the file
                    boolean isAppInstalled = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    // Opens the chooser only if the package manager reports an activity for it;
                    // otherwise a toast is shown.
                    if(isAppInstalled){
                        if(settings.isRefreshPending()) refreshSettings();
                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                    }

                    optionsDialog.dismiss();
                }
            });

            //share file
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Share sends the file as a stream, with the MIME type looked up by
                    // ConversionStorage.
                    File file = new File(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFilePath());
                    Intent sendIntent = null;

                    //check SDK and use FileProvider if necessary
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // This authority equals the literal one used by open only while the
                        // package name is com.cyvetix.imagetotext.
                        Uri fileUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
                        String[] emailTo = {" ", " "};
                        sendIntent = ShareCompat.IntentBuilder.from(MainActivity.this)
                                .setEmailTo(emailTo)
                                .setStream(fileUri)
                                .getIntent();
                        sendIntent.setType(ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position)));
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, " ");
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        Uri fileUri = Uri.fromFile(file);
                        sendIntent.setType(ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position)));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }

                    Intent chooser = Intent.createChooser(sendIntent, getString(R.string.complete_action_using));

                    boolean isAppInstalled = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    if (isAppInstalled) {
                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    optionsDialog.dismiss();

                }
            });

            //rename file
            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The options dialog closes before the rename dialog opens.
                    optionsDialog.dismiss();

                    final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText rename = dialogView.findViewById(R.id.rename_edittext);

                    // The old name is the file name up to its last dot, so "scan.page.pdf" becomes
                    // "scan.page". The stored name is expected to contain a dot.
                    final String oldName = PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName().substring(0, PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName().lastIndexOf('.'));
                    rename.setText(oldName);

                    final AlertDialog renameDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    renameDialog.show();

                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A name that another stored file already uses is refused with a
                            // toast, unless it is the unchanged old name.
                            boolean hasExisting = FileUtils.hasExistingCopy(rename.getText().toString(), PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), MainActivity.this);

                            // An unchanged name just closes the dialog without touching files or
                            // records.
                            if (!hasExisting || oldName.equals(rename.getText().toString())) {

                                if(!oldName.equals(rename.getText().toString())){

                                    // A copy of the entry keeps the old path, so the old file can
                                    // still be found after the entry's name changes.
                                    ConversionTask conversionTask = new ConversionTask();
                                    String pastName = PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName();
                                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask);
                                    File oldFile = new File(conversionTask.getFilePath());

                                    // The new name is the typed text followed by whatever
                                    // ConversionStorage.getFileExtension returns for this entry.
                                    PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setFileName(rename.getText().toString() + ConversionStorage.getFileExtension(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position)));

                                    File dir = ConversionStorage.getOutputDirectory(MainActivity.this);

                                    if (dir != null) {
                                        File newFile = new File(dir, PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName());
                                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setFilePath(newFile.getPath());
                                        // An entry whose server file id is a single space is
                                        // renamed in settings under its old name; any other entry
                                        // is saved with updateConversion.
                                        if(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getServerFileId().equals(" ")) {
                                            settings.renameConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), pastName);
                                        } else {
                                            settings.updateConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                                        }
                                        oldFile.renameTo(newFile);

                                        // The media scanner is told about both paths, so the index
                                        // picks up the new file and drops the old one.
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{newFile.getPath()}, new String[]{ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position))}, null);
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{oldFile.getPath()}, new String[]{ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position))}, null);

                                        updateUI();
                                    } else {
                                        // Without an output folder, the in-memory name is put back
                                        // and nothing is moved.
                                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setFileName(pastName);
                                        Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                    }
                                }

                                renameDialog.dismiss();
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            //remove file from list
            removeFromList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove from list drops the stored record only. The converted file stays on
                    // disk.
                    if(PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI();
                    optionsDialog.dismiss();
                }
            });

            //delete file
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete with undo: a copy of the whole list is taken first. The entry is then
                    // removed and its record deleted, and undo puts back the copy and the record.
                    // The file on disk goes only when the snackbar closes without undo.
                    final ArrayList<ConversionTask> deletedList = FileUtils.copyConversions(PurchaseStore.getInstance(MainActivity.this).getConversions());
                    final ConversionTask conversionTask = new ConversionTask();
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask);
                    PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    settings.deleteConversion(conversionTask);
                    updateUI();

                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                    snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo restores the full snapshot list and reinserts the record before
                            // the rebuild.
                            PurchaseStore.getInstance(MainActivity.this).setConversions(deletedList);
                            settings.insertConversion(conversionTask);
                            updateUI();
                        }
                    });
                    snackbar.show();
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            // the file is only removed from disk when the deletion was not undone
                            if (event != DISMISS_EVENT_ACTION) {
                                // The deleted entry's copy still holds the path, so the file can
                                // be deleted after the list has changed.
                                File file = new File(conversionTask.getFilePath());
                                file.delete();
                                // The record is deleted a second time here, after the snackbar
                                // closes.
                                settings.deleteConversion(conversionTask);
                                try {
                                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{ConversionStorage.getMimeType(conversionTask)}, null);
                                } catch (IndexOutOfBoundsException ioobe) {
                                    // the scan reads the deleted entry's copy, not the list
                                }
                            }
                        }
                    });

                    optionsDialog.dismiss();
                }
            });

            //view file details
            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The options dialog closes first, and the details dialog opens with the
                    // entry's name, size, path and last change.
                    optionsDialog.dismiss();

                    final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.details_dialog, null);

                    TextView fileName = dialogView.findViewById(R.id.details_file_name);
                    fileName.setText(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName());

                    TextView fileSize = dialogView.findViewById(R.id.details_file_size);
                    fileSize.setText(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileSize());

                    TextView filePath = dialogView.findViewById(R.id.details_file_path);
                    filePath.setText(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFilePath());

                    TextView lastModified = dialogView.findViewById(R.id.details_last_modified);
                    lastModified.setText(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getLastModified());

                    final AlertDialog optionsDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    optionsDialog.show();

                    optionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the MIME type, extension and display name of a URI into mediaCategory, fileExt,
     * specifiedFileName and pendingFileName. A null URI leaves all of them unchanged.
     */
    public void readFileInfo(Uri uriReference) {
        if (uriReference != null) {
            mediaCategory = getContentResolver().getType(uriReference);
            // The extension is first taken from the MIME type, then from the URI text, and the
            // MIME type is filled back from the extension when only that is known.
            fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaCategory);

            if (fileExt == null) {
                fileExt = MimeTypeMap.getFileExtensionFromUrl(uriReference.toString());
            }

            if (mediaCategory == null && fileExt != null) {
                mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            }

            // The display name comes from the provider's DISPLAY_NAME column. A cursor with no
            // rows leaves the name null.
            Cursor fileMeta = getContentResolver().query(uriReference, null, null, null, null, null);
            String displayName = null;
            try {
                // Without a cursor, the name falls back to the last URI segment, where only "%20"
                // is decoded: "…/My%20Scan.jpg" becomes "My Scan.jpg".
                if (fileMeta != null && fileMeta.moveToFirst()) {
                    displayName = fileMeta.getString(fileMeta.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (fileMeta != null) {
                    fileMeta.close();
                } else {
                    // no cursor: take the name from the last URI segment
                    displayName = uriReference.toString().substring(uriReference.toString().lastIndexOf('/') + 1).replaceAll("%20",
                            " ");
                }
                specifiedFileName = displayName;
                pendingFileName = specifiedFileName;
            }
        }
    }

    /**
     * Builds a ConversionTask from a URI. It fills name, size, MIME type and extension from the
     * provider or the URI text, infers whichever of type and extension is unknown, and returns
     * null with a toast when the device is offline or the file is unknown or unsupported.
     */
    public ConversionTask createConversionJob(Uri targetFile) {
        if (targetFile != null) {
            // Offline returns null before anything is read, so nothing is queued while
            // no_connection is shown.
            if (FileUtils.isSupported(this)) {
                mediaCategory = getContentResolver().getType(targetFile);
                fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaCategory);

                if (fileExt == null) {
                    fileExt = MimeTypeMap.getFileExtensionFromUrl(targetFile.toString());
                }

                if (mediaCategory == null && fileExt != null) {
                    mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                }

                // New tasks start with a page count of 1, state RUNNING, a random UUID job id and
                // the URI as text.
                ConversionTask queuedTask = new ConversionTask();
                queuedTask.setPageCount(1);
                queuedTask.setMimeType(mediaCategory);
                queuedTask.setExtension(fileExt);
                queuedTask.setWorkState("RUNNING");
                queuedTask.setJobId(UUID.randomUUID().toString());
                queuedTask.setUri(targetFile.toString());

                String retrievedFileName = null;
                Cursor fileDetails = null;

                try {
                    // Any error while reading the cursor is swallowed; the name and type checks
                    // further down then decide.
                    fileDetails = getContentResolver().query(targetFile, null, null, null, null, null);
                    if (fileDetails != null && fileDetails.moveToFirst()) {
                        retrievedFileName = fileDetails.getString(fileDetails.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        specifiedFileName = retrievedFileName;
                        queuedTask.setFileName(retrievedFileName);

                        int sizeIndex = fileDetails.getColumnIndex(OpenableColumns.SIZE);
                        // Size is stored as the column's text, and only when the provider fills
                        // that column.
                        if (!fileDetails.isNull(sizeIndex)) {
                            queuedTask.setFileSize(fileDetails.getString(sizeIndex));
                        }

                        // getFileExtensionFromUrl returns an empty string rather than null when
                        // the URL has no extension. Both cases fall back to the text after the
                        // last '.' in the display name, for example "scan.page.PNG"
                        // gives "PNG" with its case kept.
                        if (fileExt == null || fileExt.equals("")) {
                            if (retrievedFileName.lastIndexOf('.') != -1) {
                                fileExt = retrievedFileName.substring(retrievedFileName.lastIndexOf('.') + 1, retrievedFileName.length());
                                queuedTask.setExtension(fileExt);
                                if (mediaCategory == null) {
                                    mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                                    queuedTask.setMimeType(mediaCategory);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // a failed lookup is handled by the checks below
                } finally {
                    if (fileDetails != null) {
                        fileDetails.close();
                    } else {
                        // no cursor: take the name from the last URI segment
                        retrievedFileName = targetFile.toString().substring(targetFile.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        // Without a cursor, the last URI segment becomes the name, and its text
                        // after the last dot becomes the extension.
                        specifiedFileName = retrievedFileName;
                        if (specifiedFileName != null) {
                            if (specifiedFileName.contains(".")) {
                                fileExt = retrievedFileName.substring(retrievedFileName.lastIndexOf('.') + 1, retrievedFileName.length());
                                queuedTask.setExtension(fileExt);
                            }
                            queuedTask.setFileName(specifiedFileName);
                        }
                    }
                }

                // Rejects the file when no name was found, or when neither extension nor MIME type
                // is known (an empty extension counts as unknown). Past this point at least one of
                // the two is known, so the lookups below cannot both start from nothing.
                if (retrievedFileName == null
                        || ((fileExt == null || fileExt.equals("")) && mediaCategory == null)) {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }

                // Reached only with a known MIME type, since both unknown returned above. A type
                // with no entry leaves the extension as "mismatch".
                if (fileExt == null || fileExt.equals("")) {
                    fileExt = "mismatch";
                    if (mediaCategory.equals("application/pdf")) {
                        fileExt = "pdf";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".wordprocessingml.document")) {
                        fileExt = "docx";
                    }
                    if (mediaCategory.equals("application/msword")) {
                        fileExt = "doc";
                    }
                    if (mediaCategory.equals("application/vnd.ms-excel")) {
                        fileExt = "xls";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".spreadsheetml.sheet")) {
                        fileExt = "xlsx";
                    }
                    if (mediaCategory.equals("application/vnd.ms-powerpoint")) {
                        fileExt = "ppt";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".presentationml.presentation")) {
                        fileExt = "pptx";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument.text")) {
                        fileExt = "odt";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument" +
                            ".presentation")) {
                        fileExt = "odp";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument" +
                            ".spreadsheet")) {
                        fileExt = "ods";
                    }
                    if (mediaCategory.equals("text/plain")) {
                        fileExt = "txt";
                    }
                    if (mediaCategory.equals("application/rtf")) {
                        fileExt = "rtf";
                    }
                    if (mediaCategory.equals("message/rfc822")) {
                        fileExt = "mht";
                    }
                    if (mediaCategory.equals("application/x-mspublisher")) {
                        fileExt = "pub";
                    }
                    if (mediaCategory.equals("application/vnd.ms-xpsdocument")) {
                        fileExt = "xps";
                    }
                    if (mediaCategory.equals("image/bmp")) {
                        fileExt = "bmp";
                    }
                    if (mediaCategory.equals("image/jpeg")) {
                        fileExt = "jpg";
                    }
                    if (mediaCategory.equals("image/gif")) {
                        fileExt = "gif";
                    }
                    if (mediaCategory.equals("image/tiff")) {
                        fileExt = "tiff";
                    }
                    if (mediaCategory.equals("image/png")) {
                        fileExt = "png";
                    }
                    if (mediaCategory.equals("image/x-citrix-png")) {
                        fileExt = "png";
                    }
                    if (mediaCategory.equals("image/x-png")) {
                        fileExt = "png";
                    }
                    queuedTask.setExtension(fileExt);
                }

                // Reached with an extension but no MIME type. An extension not in this table, such
                // as "jpeg" or "xlsm", leaves the type as "mismatch".
                if (mediaCategory == null) {
                    mediaCategory = "mismatch";
                    if (fileExt.equals("pdf")) {
                        mediaCategory = "application/pdf";
                    }
                    if (fileExt.equals("docx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".wordprocessingml.document";
                    }
                    if (fileExt.equals("doc")) {
                        mediaCategory = "application/msword";
                    }
                    if (fileExt.equals("xls")) {
                        mediaCategory = "application/vnd.ms-excel";
                    }
                    if (fileExt.equals("xlsx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".spreadsheetml.sheet";
                    }
                    if (fileExt.equals("ppt")) {
                        mediaCategory = "application/vnd.ms-powerpoint";
                    }
                    if (fileExt.equals("pptx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".presentationml.presentation";
                    }
                    if (fileExt.equals("odt")) {
                        mediaCategory = "application/vnd.oasis.opendocument.text";
                    }
                    if (fileExt.equals("odp")) {
                        mediaCategory = "application/vnd.oasis.opendocument.presentation";
                    }
                    if (fileExt.equals("ods")) {
                        mediaCategory = "application/vnd.oasis.opendocument.spreadsheet";
                    }
                    if (fileExt.equals("txt")) {
                        mediaCategory = "text/plain";
                    }
                    if (fileExt.equals("rtf")) {
                        mediaCategory = "application/rtf";
                    }
                    if (fileExt.equals("mht")) {
                        mediaCategory = "message/rfc822";
                    }
                    if (fileExt.equals("mhtml")) {
                        mediaCategory = "message/rfc822";
                    }
                    if (fileExt.equals("pub")) {
                        mediaCategory = "application/x-mspublisher";
                    }
                    if (fileExt.equals("xps")) {
                        mediaCategory = "application/vnd.ms-xpsdocument";
                    }
                    if (fileExt.equals("bmp")) {
                        mediaCategory = "image/bmp";
                    }
                    if (fileExt.equals("jpg")) {
                        mediaCategory = "image/jpeg";
                    }
                    if (fileExt.equals("gif")) {
                        mediaCategory = "image/gif";
                    }
                    if (fileExt.equals("tiff")) {
                        mediaCategory = "image/tiff";
                    }
                    if (fileExt.equals("tif")) {
                        mediaCategory = "image/tiff";
                    }
                    if (fileExt.equals("png")) {
                        mediaCategory = "image/png";
                    }
                    queuedTask.setMimeType(mediaCategory);
                }

                // Only extensions that isSupportedExtension accepts yield a task. "mismatch" is
                // not among them, so a file with an unmapped MIME type is refused here.
                if (isSupportedExtension(fileExt)) {
                    // A name without a dot gets the extension appended, so "scan" with pdf becomes
                    // "scan.pdf".
                    if (!specifiedFileName.contains(".")) {
                        specifiedFileName = specifiedFileName + "." + fileExt;
                        queuedTask.setFileName(specifiedFileName);
                    }
                    return queuedTask;
                } else {
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    return null;
                }
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            // A null URI shows a toast and is logged as a failed conversion, once more under the
            // paid name for premium users.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute(
                    "Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle(
                    "Output", "Fail", "Failure_reason", "URI null"));

            if (settings.isPremium()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle(
                        "Output", "Fail", "Failure_reason", "URI null"));
            }
        }
        return null;
    }

    /**
     * Sets the business flag when the id is one of the extension products, including
     * lifetime_push. Other ids change nothing, and the flag is never cleared here.
     */
    public void handlePurchase(String itemName) {
        if (itemName.equals("com.cyvetix.imagetotext.businessextension")
                || itemName.equals("com.cyvetix.imagetotext.lifetime_push")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_a")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_b")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_1")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_2")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_3")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_4")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_5")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_6")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_7")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_8")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_9")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_10")
                ) {
            settings.setBusinessOwned(true);
        }
    }

    /*
     * Turns picked or captured images into crop requests and builds ConversionTask objects from
     * content URIs. fileName, fileExtension and mimeType are working state shared across calls.
     */
	 public ConversionTask buildConversion(Uri uri, String inferredName) {
        // Same steps as createConversionJob, except that the caller's name replaces whatever name
        // was found. It has no catch, so the return inside the finally block decides the result.
        if (uri != null) {
            if (FileUtils.isSupported(this)) {                        mimeType = getContentResolver().getType(uri);
                // fileExtension holds the extension without the leading dot. It and mimeType are
                // fields, so each call overwrites the values from the previous call.
                fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (fileExtension == null){fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());}
                if (mimeType == null && fileExtension != null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                // The same defaults as createConversionJob: one page, RUNNING, a random job id and
                // the URI text.
                ConversionTask task = new ConversionTask();
                task.setPageCount(1);
                task.setMimeType(mimeType);
                task.setExtension(fileExtension);
                task.setWorkState("RUNNING");
                task.setJobId(UUID.randomUUID().toString());
                task.setUri(uri.toString());

                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // The display name read here only helps infer the extension; it is
                        // replaced by the inferred name below.
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        task.setFileName(fileName);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (!cursor.isNull(sizeIndex)) {
                            task.setFileSize(cursor.getString(sizeIndex));
                        }
                        // take the extension from the display name when the type gave none
                        if ((fileExtension == null || fileExtension.equals(""))  &&  fileName.lastIndexOf('.') != -1) {
                            fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                            task.setExtension(fileExtension);
                            if (mimeType == null) {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                                task.setMimeType(mimeType);
                            }
                        }
                    }
                } finally {
                    // Without a cursor, the last URI segment stands in for the name, only to
                    // derive an extension.
                    if (cursor != null) {
                        cursor.close();
                    }else{
                		/* no cursor: use the last path segment of the URI as the name */
                        fileName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        if (fileName != null) {
                            if (fileName.contains(".")) {
                                fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                                task.setExtension(fileExtension);
                            }

                            task.setFileName(fileName); 
                        }
                    }

                    // The name passed in always replaces whatever was read from the cursor or the
                    // URI. Only fileExtension and mimeType keep what was learned above.
                    fileName = inferredName;
 
                    // A null name from the caller makes the following check fail, so the task
                    // becomes null with cannot_get_file_info.
                    task.setFileName(fileName);

                    /* Fill in whichever of extension and MIME type is still missing from the other one. */
                    if (!(fileName == null) && (!(fileExtension ==null || fileExtension.equals("")) || !(mimeType ==null))) {
                        // Only the MIME type is known here, so the extension is looked up from it.
                        // An unlisted type leaves "mismatch", which isSupportedExtension then
                        // rejects.
                        if (fileExtension == null || fileExtension.equals(""))  {
                            fileExtension = "mismatch";
                            if (mimeType.equals("application/pdf")) { fileExtension = "pdf"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) { fileExtension = "docx"; }
                            if (mimeType.equals("application/msword")) { fileExtension = "doc"; }
                            if (mimeType.equals("application/vnd.ms-excel")) { fileExtension = "xls"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) { fileExtension = "xlsx"; }
                            if (mimeType.equals("application/vnd.ms-powerpoint")) { fileExtension = "ppt"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) { fileExtension = "pptx"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.text")) { fileExtension = "odt"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.presentation")) { fileExtension = "odp"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) { fileExtension = "ods"; }
                            if (mimeType.equals("text/plain")) { fileExtension = "txt"; }
                            if (mimeType.equals("application/rtf")) { fileExtension = "rtf"; }
                            if (mimeType.equals("message/rfc822")) { fileExtension = "mht"; }
                            if (mimeType.equals("application/x-mspublisher")) { fileExtension = "pub"; }
                            if (mimeType.equals("application/vnd.ms-xpsdocument")) { fileExtension = "xps"; }
                            if (mimeType.equals("image/bmp")) { fileExtension = "bmp"; }
                            if (mimeType.equals("image/jpeg")) { fileExtension = "jpg"; }
                            if (mimeType.equals("image/gif")) { fileExtension = "gif"; }
                            if (mimeType.equals("image/tiff")) { fileExtension = "tiff"; }
                            if (mimeType.equals("image/png")) { fileExtension = "png"; }
                            if (mimeType.equals("image/x-citrix-png")) { fileExtension = "png"; }
                            if (mimeType.equals("image/x-png")) { fileExtension = "png"; }
                            task.setExtension(fileExtension);
                        }
                        // Only the extension is known here, so the MIME type is looked up from it.
                        // An unlisted extension leaves "mismatch" as the type but does not block
                        // the task.
                        if (mimeType == null) {
                            mimeType = "mismatch";
                            if (fileExtension.equals("pdf")) {mimeType = "application/pdf";}
                            if (fileExtension.equals("docx")) { mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; }
                            if (fileExtension.equals("doc")) {mimeType = "application/msword"; }
                            if (fileExtension.equals("xls")) { mimeType = "application/vnd.ms-excel"; }
                            if (fileExtension.equals("xlsx")) { mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; }
                            if (fileExtension.equals("ppt")) { mimeType = "application/vnd.ms-powerpoint"; }
                            if (fileExtension.equals("pptx")) { mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; }
                            if (fileExtension.equals("odt")) { mimeType = "application/vnd.oasis.opendocument.text"; }
                            if (fileExtension.equals("odp")) { mimeType = "application/vnd.oasis.opendocument.presentation"; }
                            if (fileExtension.equals("ods")) { mimeType = "application/vnd.oasis.opendocument.spreadsheet"; }
                            if (fileExtension.equals("txt")) { mimeType = "text/plain"; }
                            if (fileExtension.equals("rtf")) { mimeType = "application/rtf"; }
                            if (fileExtension.equals("mht")) { mimeType = "message/rfc822"; }
                            if (fileExtension.equals("mhtml")) { mimeType = "message/rfc822"; }
                            if (fileExtension.equals("pub")) { mimeType = "application/x-mspublisher"; }
                            if (fileExtension.equals("xps")) { mimeType = "application/vnd.ms-xpsdocument"; }
                            if (fileExtension.equals("bmp")) { mimeType = "image/bmp"; }
                            if (fileExtension.equals("jpg")) { mimeType = "image/jpeg"; }
                            if (fileExtension.equals("gif")) { mimeType = "image/gif"; }
                            if (fileExtension.equals("tiff")) { mimeType = "image/tiff"; }
                            if (fileExtension.equals("tif")) { mimeType = "image/tiff"; }
                            if (fileExtension.equals("png")) { mimeType = "image/png"; }
                            task.setMimeType(mimeType);
                        }

                        // The file must have an accepted extension. A name given without a dot
                        // gets one, so "invoice" with pdf becomes "invoice.pdf".
                        if (isSupportedExtension(fileExtension)) {
                            if (!fileName.contains(".")) {
                                fileName = fileName + "." + fileExtension;
                                task.setFileName(fileName);
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                            task = null;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                        task = null;
                    }
                    // returning here also discards any error raised while reading the cursor
                    return task;
                }
            } else {
                // Offline returns null before the provider is queried.
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {

            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPremium()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            return null;
        }
    }

    /**
     * Tells whether an extension can be converted. The input must be non-null because toLowerCase
     * is called on it, and matching ignores case, so "PDF" and "pdf" give the same answer.
     */
    public boolean isSupportedExtension(String input) {

        // Document types are accepted only while document input is enabled in settings.
        switch (input.toLowerCase()) {
            case "docx":
                return settings.isDocumentInputEnabled();
            case "doc":
                return settings.isDocumentInputEnabled();
            case "xls":
                return settings.isDocumentInputEnabled();
            case "xlsx":
                return settings.isDocumentInputEnabled();
            case "ppt":
                return settings.isDocumentInputEnabled();
            case "pptx":
                return settings.isDocumentInputEnabled();
            case "pps":
                return settings.isDocumentInputEnabled();
            case "odt":
                return settings.isDocumentInputEnabled();
            case "odp":
                return settings.isDocumentInputEnabled();
            case "ods":
                return settings.isDocumentInputEnabled();
            case "txt":
                return settings.isDocumentInputEnabled();
            case "log":
                return settings.isDocumentInputEnabled();
            case "rtf":
                return settings.isDocumentInputEnabled();
            case "mht":
                return settings.isDocumentInputEnabled();
            case "mhtml":
                return settings.isDocumentInputEnabled();
            case "pdf":
                return settings.isDocumentInputEnabled();
            case "xps":
                return settings.isDocumentInputEnabled();
            case "pub":
                return settings.isDocumentInputEnabled();
            // Image types are accepted whatever the document-input setting.
            case "bmp":
                return true;
            case "jpeg":
                return true;
            case "jpg":
                return true;
            case "gif":
                return true;
            case "png":
                return true;
            case "tiff":
                return true;
            case "tif":
                return true;
            // Anything not listed is rejected, including the "mismatch" marker set by
            // createConversionJob and buildConversion.
            default: {
                return false;
            }
        }
    }

    /**
     * Continues after the system camera returns. It resets the menu state, then opens the cropper
     * on the photo file made by createImageFile. The crop result arrives with pendingUri unchanged
     * and continues from there.
     */
    public void handleCameraResult(Intent data){
        collapseOptionMenu();
        cameraLabel.setVisibility(View.GONE);
        galleryLabel.setVisibility(View.GONE);
        // The menu flag and the labels are reset before the URI is checked, so this happens
        // on the failure path too.
        menuOpen = false; 

    	// A 1 ms animation makes the icon jump from 135 degrees back to 0 with no visible motion.
    	ObjectAnimator animator = ObjectAnimator.ofFloat(fabIcon, "rotation", 135f, 0f);
    	animator.setDuration(1);
    	animator.start();

        // The photo is found through cameraImagePath, not the returned intent. A null path ends in
        // the failure branch, which logs a null URI after the camera.
        Uri cameraUri = null;
        if (cameraImagePath != null)
            cameraUri = Uri.parse(cameraImagePath);

        if(cameraUri != null) {
        	// Offline skips the cropper and shows no_connection, so the photo is not used.
        	if (FileUtils.isSupported(this)) {
                try {
                    InputStream stream = getContentResolver().openInputStream(cameraUri);
                    byte[] byteArray = readBytes(stream);
                    ImageScanner.setImageBytes(byteArray);
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }

                // Same crop settings as the type dialogs, on the file URI of the photo.
                CropImage.activity(cameraUri)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setBorderCornerColor(ContextCompat.getColor( this, R.color.colorPrimary))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .start(this);
        	} else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPremium()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Uri null", "After Camera"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle("URI_null", "After camera", null, null));
        }
    }

    /**
     * Continues after the single-image picker (request 106). It resets the menu state, then opens
     * the cropper on the picked image; the crop result goes through the type dialog because
     * pendingUri was cleared when the picker opened.
     */
    public void handleGalleryResult(Uri uriGallery){
        collapseOptionMenu();
        cameraLabel.setVisibility(View.GONE);
        galleryLabel.setVisibility(View.GONE);
        menuOpen = false; 

    	ObjectAnimator animator = ObjectAnimator.ofFloat(fabIcon, "rotation", 135f, 0f);
    	animator.setDuration(1);
    	animator.start();

	    // Here the bytes are read before the connectivity check, and read errors are printed to
	    // the log rather than sent to Crashlytics.
	    if (uriGallery != null) {
            try {
                InputStream stream = getContentResolver().openInputStream(uriGallery);
                byte[] byteArray = readBytes(stream);
                ImageScanner.setImageBytes(byteArray);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
            // Offline skips the cropper with no_connection, although the bytes were already handed
            // to ImageScanner.
            if (FileUtils.isSupported(this)) {
                CropImage.activity(uriGallery)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)

                        .setBorderLineColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setBorderCornerColor(ContextCompat.getColor( this, R.color.colorPrimary))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .start(this);
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPremium()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Uri null", "After Gallery"));
            analytics.logEvent("A_Conversions", FileUtils.createBundle("URI_null", "After gallery", null, null));
        }
    }

    /**
     * Reads a whole stream into a byte array and closes the stream at the end. The entire content
     * is held in memory, so very large images take that much heap.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        // With a 1024-byte buffer, a 2500-byte stream is typically copied as 1024 + 1024 + 452
        // bytes before read returns -1.
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // read returns -1 only at end of stream, and only the first len bytes are copied because
        // the rest of the buffer may still hold bytes from an earlier pass. The stream is read
        // fully into memory and then closed.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        inputStream.close();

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

        /**
         * Runs off the main thread. It writes a one-time lifetime purchase report if one is
         * pending, then loads the lifetime and business products for the current price tiers and
         * stores their prices.
         */
        @Override
        protected Void doInBackground(Inventory... inventories) {

            // Expects execute to be given one Inventory; inventories[0] is used throughout.
            if (settings.isPurchaseReportPending()) {
                // Device name and SDK level are collected for the purchase report.
                String deviceName = FileUtils.getDeviceName();

                String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

                // The purchase time of the base lifetime product decides whether the report is
                // written.
                String purchaseTime = inventories[0].getProduct("com.cyvetix.imagetotext.lifetime").getPurchaseTime();

                // Empty, single-space and null purchase times skip the save.
                if (purchaseTime != null && !purchaseTime.equals("") && !purchaseTime.equals(" ")) {
                    ConversionStorage storage = new ConversionStorage(MainActivity.this);

                    storage.save("ImagetoText", FileUtils.sanitizeFileName(deviceName, MainActivity.this),
                            FileUtils.sanitizeFileName(sdkVersion, MainActivity.this),
                            FileUtils.sanitizeFileName(purchaseTime, MainActivity.this));
                }
                // The pending flag is cleared even when nothing was saved, so the report is
                // attempted only once.
                settings.setPurchaseReportPending(false);
            }

            try {
                // With remote pricing on, the stored tier strings pick the product ids. A
                // non-numeric tier throws NumberFormatException, which lands in the catch below.
                if (settings.isRemotePricingEnabled()) {
                    String lifetimeSku = FileUtils.getLifetimeProductId(Integer.parseInt(settings.getLifetimePriceTier()));
                    lifetimeProduct = inventories[0].getProduct(lifetimeSku);
                    String businessSku = FileUtils.getBusinessProductId(Integer.parseInt(settings.getBusinessPriceTier()));
                    businessProduct = inventories[0].getProduct(businessSku);
                }
                else {
                    // Without remote pricing, the _10 lifetime and business ids are used.
                    lifetimeProduct = inventories[0].getProduct("com.cyvetix.imagetotext.lifetime_10");
                    businessProduct = inventories[0].getProduct("com.cyvetix.imagetotext.businessextension_10");
                }
                // Prices are stored for showFreeConversionDialog and showNewPurchaseDialog. If a
                // product is absent, the exception is caught and the earlier prices stay.
                com.cyvetix.imagetotext.model.PurchaseStore.getInstance(MainActivity.this).setLifetimePrice(lifetimeProduct.getPrice());
                com.cyvetix.imagetotext.model.PurchaseStore.getInstance(MainActivity.this).setExtensionPrice(businessProduct.getPrice());
            }

            catch (Exception e) {
                // Any failure in product lookup is logged, leaving lifetimeProduct and
                // businessProduct as they were before or as they were set up to the failure.
                Crashlytics.logException(e);
            }

            return null;
        }

        /**
         * Back on the main thread, the extension offer is shown when it is due, the user is not
         * premium, it has not been shown before, and the activity still exists.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            // The isDestroyed check keeps the dialog from being shown for an activity that was
            // destroyed while the task ran.
            if ((settings.isPurchasePromptDue()) && (!settings.isPremium()) && (!settings.isPurchasePromptShown()) &&
                    (!isDestroyed())) {
                showNewPurchaseDialog();
            }
        }
    }

}
