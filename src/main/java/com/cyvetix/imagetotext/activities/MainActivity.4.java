package com.cyvetix.imagetotext.activities;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import shared.common.analytics.events.ConversionStorage;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConfigFlags;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    public IabHelper.OnPurchaseFinishedListener lifetimePurchaseListener;
    private boolean isTrial;
    private FrameLayout bannerContainer;
    private TextView statusText;
    private TextView subtitleText;
    private FrameLayout adLayout;
    private FrameLayout cameraButton;
    private FrameLayout galleryButton;
    private FrameLayout filesButton;
    private ImageView addButton;
    private RecyclerView recyclerView;
    private LinearLayout emptyStateView;
    private TextView filesLabel;
    private AlertDialog cameraDialog;
    private String fileName;
    private boolean hasExhaustedFreebie;
    private AlertDialog progressDialog;
    private String cameraImagePath;
    private Uri cameraUri;
    private BroadcastReceiver refreshUiReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver uploadProgressReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver uploadInitReceiver;
    private IabHelper billingHelper2;
    private ProductInfo billingHelper;
    private AlertDialog errorDialog;
    private FrameLayout adContainer;
    private FirebaseRemoteConfig remoteConfig;
    private TaskStore settings;
    private ImageView logoView;
    private CoordinatorLayout coordinatorLayout;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private ArrayList<String> productIds;
    private ProductInfo businessPurchase;
    private IabHelper.OnPurchaseFinishedListener extensionPurchaseListener;

    private void registerReceivers() {
        // Each receiver is registered with the PRIVATE permission, so only senders holding it can
        // deliver these actions. createReceivers must run first: a null receiver here registers
        // nothing.
        registerReceiver(refreshUiReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_REFRESH_UI"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(notificationReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_SHOW_NOTIFICATION"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(networkReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_SHOW_NETWORK_NOTIFICATION"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(uploadProgressReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_UPLOAD_PROGRESS"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(uploadInitReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_UPLOAD_PROGRESS_INIT"), "com.cyvetix.imagetotext.PRIVATE", null);
        registerReceiver(downloadProgressReceiver, new IntentFilter("com.cyvetix.imagetotext.ACTION_DOWNLOAD_PROGRESS"), "com.cyvetix.imagetotext.PRIVATE", null);
    }

    /**
     * Builds the six receivers that registerReceivers attaches. They only touch UI and
     * PurchaseStore, and onReceive runs on the main thread.
     */
    private void createReceivers() {
        refreshUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI2();
                String intentStatus = intent.getStringExtra("intent_status");
                // Only "slow_conversion_start" opens the dialog below. Any other status, or none,
                // just refreshes the list.
                final boolean slowConversionIntent = intentStatus != null && intentStatus.equals("slow_conversion_start");
                if (slowConversionIntent) {
                    // Both open dialogs are closed first so the slow-conversion dialog is the only
                    // one on screen.
                    if (cameraDialog != null) {
                        cameraDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    final View content = inflater.inflate(R.layout.slow_conversion_dialog, null);
                    final FrameLayout c_shape1 = (FrameLayout) content.findViewById(R.id.circular_shape1);
                    final FrameLayout c_shape2 = (FrameLayout) content.findViewById(R.id.circular_shape2);
                    final FrameLayout c_shape3 = (FrameLayout) content.findViewById(R.id.circular_shape3);

                    final Animation shapeAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade);
                    c_shape1.startAnimation(shapeAnim);

                    final Animation shapeAnim2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    c_shape2.startAnimation(shapeAnim2);
                    // This is loaded again rather than reusing shapeAnim2, so each shape gets its
                    // own Animation instance.
                    final Animation shapeAnim3 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    c_shape3.startAnimation(shapeAnim3);

                    // The new dialog is stored in cameraDialog, so a later slow-conversion
                    // broadcast or camera flow dismisses this one.
                    cameraDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(content)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cameraDialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        };

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI2();
                String intentStatus = intent.getStringExtra("intent_status");
                boolean errorOccurred = intentStatus != null && intentStatus.equals("failed");
                // A result code matters only when the broadcast is sent ordered; it then passes on
                // to later receivers.
                setResultCode(Activity.RESULT_CANCELED);
                boolean progressDialogShowing = progressDialog != null && progressDialog.isShowing();

                // The rating prompt appears only when no progress dialog is up, the job did not
                // fail and rating was not suppressed.
                if (!progressDialogShowing && !errorOccurred && !PurchaseStore.getInstance(MainActivity.this).isRatingSuppressed()) {
                    showRateDialog();
                }

                // Suppression is cleared after every notification, so setting it skips the prompt
                // for exactly one notification.
                PurchaseStore.getInstance(MainActivity.this).setRatingSuppressed(false);
            }
        };

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUI2();
                setResultCode(Activity.RESULT_CANCELED);
                // The result of isSupported is treated as the connectivity check here.
                final boolean online = FileUtils.isSupported(MainActivity.this);
                if (!online) {
                    AlertDialog networkDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(R.layout.network_connection_dialog)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.setWaitingForNetwork(false);
                                }
                            })
                            .show();
                    // The dialog cannot be cancelled, so only "Ok" clears the waiting-for-network
                    // flag. When online, the flag is cleared at once.
                    boolean cancelable = false;
                    networkDialog.setCancelable(cancelable);
                    networkDialog.setCanceledOnTouchOutside(cancelable);
                } else {
                    settings.setWaitingForNetwork(false);
                }
            }
        };

        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a job id is ignored.
                String intentJobId = intent.getStringExtra("progress_job_id");

                if (intentJobId == null) {
                    return;
                }

                // The loop does not stop at the first match, so every task with this job id is
                // updated. It returns to PurchaseStore for the list on each pass.
                for (int i = 0; i < PurchaseStore.getInstance(MainActivity.this).getTasks().size(); i++) {
                    if (intentJobId.equals(PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getJobId())) {
                        ConfigFlags configFlags = PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getConfigFlags();

                        // Tasks with no ConfigFlags skip the view update, and their stored upload
                        // progress is not updated either.
                        if (configFlags != null) {
                            // progress_status must be present and hold a decimal integer string
                            // such as "42", shown as "42%".
                            configFlags.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            PurchaseStore.getInstance(MainActivity.this).setUploadProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            configFlags.progressText.setText(intent.getStringExtra("progress_status") + "%");
                        }
                    }
                }
            }
        };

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
                            // Same as the upload receiver, but it reads progress_status_download
                            // and stores download progress.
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
                        // updateUI2 runs before this task's ConfigFlags is read.
                        updateUI2();
                        ConfigFlags configFlags = PurchaseStore.getInstance(MainActivity.this).getTasks().get(i).getConfigFlags();

                        if (configFlags != null) {
                            configFlags.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                            configFlags.progressText.setVisibility(View.VISIBLE);
                            // The text is reset to "0%" whatever progress_status holds; only the
                            // bar takes that value.
                            configFlags.progressText.setText("0%");
                        }
                    }
                }
            }
        };
    }

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // In developer mode every fetch goes to the server; otherwise a cached result counts as
        // fresh for 3600 * 12 = 43200 seconds (12 hours).
        final long cacheExpiration = (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() == true) ? 0 : 3600 * 12;

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull final Task<Void> task) {
                // On a failed fetch nothing is activated and no version check runs, so the prompt
                // waits for the next successful fetch.
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    checkAppVersionPrompt();
                }
            }
        });
    }

    /**
     * Clears the pending-jobs flag, then gives each task that has no id yet a generated job id and
     * saves it as pending.
     */
    private void updatePendingJobs() {
        settings.setHasPendingJobs(false);
        ArrayList<ConversionTask> currentList = PurchaseStore.getInstance(this).getTasks();

        for (int i = 0; i < currentList.size(); i++) {
            // A single space marks a task that has no job id yet
            if (currentList.get(i).getJobId().equals(" ")) {
                currentList.get(i).setJobId(FileUtils.generateJobId());
                settings.savePendingTask(currentList.get(i), currentList.get(i).getConversionType());
            }
        }

        // The changed list is written back so the new ids persist in PurchaseStore.
        PurchaseStore.getInstance(this).setTasks(currentList);
    }

    private void updatePlayServicesFlag() {
        try {
            // Throws NameNotFoundException when that package is absent. The flag then keeps its
            // previous value and the exception is only logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // Version codes from 9000000 upward count as updated.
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

    private void checkAppVersionPrompt() {
        long remoteVer = remoteConfig.getLong("app_version_image_to_text");

        // Nothing happens unless the remote value is greater than 3000006.
        if (3000006 < remoteVer) {
            if (!settings.isUpdatePromptShown()) {
                showUpdateDialog();
            } else {
                // Example: a count of 9 becomes 10 and the dialog shows; 11 through 19 stay
                // silent, and it shows again at 20.
                settings.setUpdatePromptCount(settings.getUpdatePromptCount() + 1);

                // After the first prompt, ask again only every tenth check
                if (settings.getUpdatePromptCount() % 10 == 0) {
                    showUpdateDialog();
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        // The name has the form IMG_yyyyMMdd_HHmmss_. createTempFile appends a unique part, so two
        // captures in the same second still get separate files.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "IMG_" + timeStamp + "_";
        // getExternalFilesDir may return null when storage is unavailable; createTempFile then
        // falls back to the default temp directory.
        final File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File file = File.createTempFile(imageFileName, ".jpg", storageDir);

        // As a side effect, the path is kept as a "file:" string for reading the photo after
        // capture.
        cameraImagePath = "file:" + file.getAbsolutePath();
        return file;
    }

    private void dispatchCameraIntent() {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no camera app can take the intent, this returns with no message.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File file = null;

            try {
                file = createImageFile();
            } catch (IOException ignored) {
            }
            // A failed file creation is reported only through this toast.
            if (file == null || cameraImagePath == null) {
                Toast.makeText(this, getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                return;
            }

            // Other apps need a content URI from the FileProvider, not a file URI. The authority
            // string must match the provider declared for this app.
            final Uri cameraUri = FileProvider.getUriForFile(this, "com.cyvetix.imagetotext.fileprovider", file);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The result arrives in onActivityResult with request code 105.
            startActivityForResult(captureIntent, 105);
        }
    }

    private void fetchFirebaseToken() {

        // The listener is tied to this activity, so Play services drops it when the activity
        // stops. A failed lookup is ignored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseToken = instanceIdResult.getToken();

                // The token is overwritten on every success, but the instance id is saved only
                // once.
                settings.setFirebaseToken(firebaseToken);

                if (!settings.isInstanceIdSaved()) {

                    settings.setInstanceId(instanceIdResult.getId());
                    settings.setInstanceIdSaved(true);
                }

            }
        });
    }

    public void showNewPurchaseDialog() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View content = inflater.inflate(R.layout.new_in_app_purchase_dialog, null);
        final ImageView incrementedPriceShoppingIcon = (ImageView) content.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        final CardView incrementedPriceOffer = (CardView) content.findViewById(R.id.all_conversinos_pack_offer);
        final TextView incrementedPriceOfferPrice = (TextView) content.findViewById(R.id.all_conversinos_pack_offer_price);
        // With no known extension price, a shopping icon is shown instead of the price.
        if (PurchaseStore.getInstance(this).getExtensionPrice() != null) {
            incrementedPriceOfferPrice.setVisibility(View.VISIBLE);
            incrementedPriceOfferPrice.setText(PurchaseStore.getInstance(this).getExtensionPrice());
        } else {
            incrementedPriceShoppingIcon.setVisibility(View.VISIBLE);
        }


        errorDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(content)
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConversionStorage analyticsStorage = new ConversionStorage(MainActivity.this);
                        String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());

                        analyticsStorage.logEvent(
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

                        // Logs the "extension" pop-up event with the current queue size before
                        // closing.
                        errorDialog.dismiss();
                    }
                })
                .create();

        errorDialog.show();
        // This is set after show(), so from then on the dialog closes only through Dismiss or the
        // offer tap.
        errorDialog.setCancelable(false);
        settings.setPurchaseDialogShown(true);

        incrementedPriceOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Purchase runs only after billing setup has finished. Otherwise setup is
                    // restarted and the user is asked to try later.
                    if (billingHelper2 != null && billingHelper2.setupDone) {
                        // A null businessPurchase or any launch error ends in the catch below with
                        // the same toast. Either way the dialog is closed.
                        billingHelper2.launchPurchaseFlow(MainActivity.this, businessPurchase.getSku(),
                                207, extensionPurchaseListener, null);
                    } else {
                        if (billingHelper2 != null) {
                            billingHelper2.startSetup(purchaseListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                            Toast.LENGTH_LONG).show();
                }
                errorDialog.dismiss();
            }
        });

    }

    /**
     * errorDialog is shared with showNewPurchaseDialog, so the listeners dismiss whichever dialog
     * was opened last.
     */
    public void showFreeConversionDialog() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View content = inflater.inflate(R.layout.free_conversion_layout3, null);
        final LinearLayout purchaseLayout = (LinearLayout) content.findViewById(R.id.dialog_purchase);
        final TextView freeConversionPurchasePrice = (TextView) content.findViewById(R.id.dialog_purchase_price);
        final LinearLayout freeConversionLayout = (LinearLayout) content.findViewById(R.id.dialog_free_conversion);
        // With no lifetime price known, the layout's own price text stays.
        if (PurchaseStore.getInstance(this).getLifetimePrice() != null) {
            freeConversionPurchasePrice.setText(PurchaseStore.getInstance(this).getLifetimePrice());
        }

        errorDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(content)
                .create();
        // The transparent window background lets the layout's own shape show. Unlike the extension
        // dialog, this one stays cancelable.
        Objects.requireNonNull(errorDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (billingHelper2 != null && billingHelper2.setupDone) {
                        // Request code 202 with the lifetime product; the fallback and error
                        // handling match the extension offer.
                        billingHelper2.launchPurchaseFlow(MainActivity.this, billingHelper.getSku(),
                                202, lifetimePurchaseListener, null);
                    } else {
                        if (billingHelper2 != null) {
                            billingHelper2.startSetup(purchaseListener);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable),
                            Toast.LENGTH_LONG).show();
                }
                errorDialog.dismiss();
            }
        });

        freeConversionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversionStorage analyticsStorage = new ConversionStorage(MainActivity.this);
                String conversionsInQueue = String.valueOf(PurchaseStore.getInstance(MainActivity.this).getTasks().size());

                analyticsStorage.logEvent(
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
                // The event is logged before the conversion starts; the dialog closes after
                // startConversion returns.
                startConversion();
                errorDialog.dismiss();
            }
        });
    }

}
