package com.cyvetix.imagetotext.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;

/**
 * This is the main screen. A floating add menu offers camera, scanner, gallery and file inputs,
 * and picked content is turned into ConversionTask jobs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The two camera request codes are kept distinct so that a permission result can be traced to
     * either the camera button or the scanner button.
     */
    private static final int CHOOSE_FILE_REQUESTCODE = 106;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 203;
    private static final int MY_PERMISSIONS_REQUEST_SCANNER_CAMERA = 206;

    /**
     * Picking from the gallery or from files clears this URI. handleIncomingIntent sets it to the
     * URI it has picked up.
     */
    private Uri pendingUri;

    private ArrayList<ConversionTask> selectedFiles;

    private ImageView imgMenuAdd;
    private ImageView imgMenuLogo;

    private LinearLayout supportLinearLayout;
    private LinearLayout infoMainLayout;
    private LinearLayout scannerLinearLayout;

    private TextView imageMenuDesc;
    private TextView imageMenuLastDesc;
    private TextView statusImgTextView;
    private TextView scannerMenuDesc;

    private FrameLayout cameraBtn;
    private FrameLayout galleryBtn;
    private FrameLayout fileBtn;
    private FrameLayout scannerBtn;

    private FirebaseAnalytics firebaseAnalytics;
    private TaskStore settings;
    private AlertDialog errordialog_statusbar;
    private RecyclerView mRecyclerView;
    private CoordinatorLayout coordinatorLayout;
    private ProductInfo billingHelper;

    /**
     * This flag is static, so every instance shares it. It decides whether the scanner is offered
     * and which camera path is taken.
     */
    private static boolean openCVLoaded = false;

    private boolean freeVersion;

    /**
     * This is true while a menu animation is running. The delayed runnables at the end of
     * toggleFabMenu reset it.
     */
    private boolean dialogOpen = false;
    private boolean first_entry = false;

    /**
     * This is true while the add menu is open and false while it is closed.
     */
    private boolean clicked_btn2 = false;

    public void refreshSettings() {
        settings.setRefreshNeeded(true);
    }

    private boolean clicked_btn = false;

    // Opens or closes the floating add menu with staggered scale animations.
    public void toggleFabMenu() {

        // dialogOpen works as a lock while an open or close animation runs. Taps that arrive in
        // that time are dropped, so clicked_btn2 flips exactly once per accepted toggle.
        if (!dialogOpen) {

            if (!clicked_btn2) {

                dialogOpen = true;
                first_entry = true;

                // The logo turns to 135 degrees on open, and the close branch turns it back from
                // 135 to 0.
                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(imgMenuLogo, "rotation", 0f, 135f);
                rotationAnim.setDuration(150);
                rotationAnim.start();

                // The info layout is dimmed while the menu is open. The close runnable restores
                // full alpha.
                infoMainLayout.setAlpha(0.25f);

                cameraBtn.setVisibility(View.VISIBLE);
                galleryBtn.setVisibility(View.VISIBLE);
                imageMenuDesc.setVisibility(View.VISIBLE);
                statusImgTextView.setVisibility(View.VISIBLE);

                // The same openCVLoaded check gates visibility, listener and animations, so the
                // scanner entries stay hidden and inert when OpenCV is not loaded.
                if (openCVLoaded) {

                    scannerBtn.setVisibility(View.VISIBLE);
                    scannerMenuDesc.setVisibility(View.VISIBLE);
                    scannerLinearLayout.setVisibility(View.VISIBLE);

                }

                if (settings.isPremium()) {

                    fileBtn.setVisibility(View.VISIBLE);
                    imageMenuLastDesc.setVisibility(View.VISIBLE);

                }

                // Listeners are attached again on every open because the close runnable clears
                // them.
                cameraBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When OpenCV is loaded, the camera button opens TakePhotoActivity behind
                        // the permission check. Otherwise it falls back to dispatchCameraIntent
                        // with no permission check here.
                        if (openCVLoaded) {

                            // Runtime permissions exist from API 23 on. Below that the camera
                            // permission is granted at install, so the screen starts directly.
                            if (Build.VERSION.SDK_INT >= 23) {

                                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                    Intent intent = new Intent(MainActivity.this, TakePhotoActivity.class);
                                    startActivity(intent);

                                } else {

                                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                    View dialogView = inflater.inflate(R.layout.camera_dialog_info, null);

                                    // The positive button gets a null listener here and is
                                    // overridden after show(), because getButton returns the
                                    // button only once the dialog is shown. The override replaces
                                    // the default auto-dismiss, so dismiss() has to be called
                                    // explicitly.
                                    final AlertDialog cameraPermisAlert = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                            .setView(dialogView)
                                            .setPositiveButton(getString(R.string.ok_i_understand), null).create();
                                    // The dialog can be left only through its button. Back and
                                    // outside touches cannot skip the permission request that the
                                    // button triggers.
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

                        // Every input choice is logged to both Answers and Firebase with the same
                        // input name.
                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Camera"));

                        firebaseAnalytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Camera",null,null));

                    }
                });

                if (openCVLoaded) {

                    scannerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (Build.VERSION.SDK_INT >= 23) {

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

                            firebaseAnalytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Scanner",null,null));

                        }
                    });

                }

                galleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The earlier URI is cleared so that a new pick never reuses a stale one.
                        pendingUri = null;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        // A single pick uses CHOOSE_FILE_REQUESTCODE only when the settings allow
                        // neither multiple picks nor premium. Every other case uses request code
                        // 101 with multi-select, so a result handler has to accept both codes.
                        if (!settings.allowsMultiple() && !settings.isPremium()) {

                            startActivityForResult(intent, CHOOSE_FILE_REQUESTCODE);

                        } else {

                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, 101);

                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Gallery"));

                        firebaseAnalytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Gallery",null,null));

                    }
                });

                // The files entry exists only for premium users, so its listener is attached only
                // then.
                if (settings.isPremium()) {

                    fileBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            pendingUri = null;

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                            // This listener is set only inside the premium branch, so the
                            // condition is always true here and file picks always allow multiple
                            // selection.
                            if (settings.allowsMultiple() || settings.isPremium())
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                            // Any MIME type is accepted here, unlike the gallery, which asks only
                            // for images.
                            intent.setType(("*/*"));
                            startActivityForResult(intent, 101);

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Files"));

                            firebaseAnalytics.logEvent("A_Use_Cases", FileUtils.createBundle("Document_input", "Files",null,null));

                        }
                    });

                }

                // Shrink the menu entries instantly so they can grow in afterwards
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);

                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryBtn, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuDesc, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhX, pvhY);
                objectAnimator.setDuration(0);
                objectAnimator.setStartDelay(0);
                objectAnimator.start();

                if (settings.isPremium()) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(fileBtn, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuLastDesc, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                }

                if (openCVLoaded) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerBtn, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerMenuDesc, pvhX, pvhY);
                    objectAnimator.setDuration(0);
                    objectAnimator.setStartDelay(0);
                    objectAnimator.start();

                }

                // The entries grow in stages of 200 ms each. The camera starts at 80 ms, the
                // scanner at 140 ms, the gallery at 200 ms (140 ms without the scanner) and the
                // files entry at 260 ms (200 ms without the scanner).
                PropertyValuesHolder pvhXShow = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                PropertyValuesHolder pvhYShow = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhXShow, pvhYShow);
                objectAnimator.setDuration(200);
                objectAnimator.setStartDelay(80);
                objectAnimator.start();

                objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhXShow, pvhYShow);
                objectAnimator.setDuration(200);
                objectAnimator.setStartDelay(80);
                objectAnimator.start();

                if (openCVLoaded) {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerBtn, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerMenuDesc, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryBtn, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(200);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuDesc, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(200);
                    objectAnimator.start();

                    if (settings.isPremium()) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(fileBtn, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(260);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuLastDesc, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(260);
                        objectAnimator.start();

                    }

                } else {

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryBtn, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuDesc, pvhXShow, pvhYShow);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(140);
                    objectAnimator.start();

                    if (settings.isPremium()) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(fileBtn, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(200);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuLastDesc, pvhXShow, pvhYShow);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(200);
                        objectAnimator.start();

                    }

                }

                Handler mHandler = new Handler(getMainLooper());
                Runnable mMyRunnable = new Runnable() {
                    @Override
                    public void run() {

                        dialogOpen = false;

                    }
                };

                // The lock is released 180 ms after the last entry starts growing. With the
                // scanner and premium, the files entry starts at 260 ms, so the release comes at
                // 440 ms. Without both, the gallery starts at 140 ms and the release comes at 320
                // ms. Keep these values in step with the start delays above.
                if (openCVLoaded) {

                    if (settings.isPremium())
                        mHandler.postDelayed(mMyRunnable, 440);
                    else
                        mHandler.postDelayed(mMyRunnable, 380);

                } else {

                    if (settings.isPremium())
                        mHandler.postDelayed(mMyRunnable, 380);
                    else
                        mHandler.postDelayed(mMyRunnable, 320);

                }

            } else {

                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(imgMenuLogo, "rotation", 135f, 0f);
                rotationAnim.setDuration(150);
                rotationAnim.start();

                // The lock is also held during closing, so a tap cannot reopen the menu while it
                // is still shrinking.
                dialogOpen = true;

                // Closing runs in reverse order to opening. Files start at 60 ms, then the
                // gallery, the scanner and the camera, each 60 ms later; entries that are not
                // shown are skipped and the rest move forward.
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);

                if (settings.isPremium()) {

                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(fileBtn, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuLastDesc, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryBtn, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(120);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuDesc, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(120);
                    objectAnimator.start();

                    if (openCVLoaded) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerMenuDesc, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(240);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(240);
                        objectAnimator.start();

                    } else {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                    }

                } else {

                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(galleryBtn, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imageMenuDesc, pvhX, pvhY);
                    objectAnimator.setDuration(200);
                    objectAnimator.setStartDelay(60);
                    objectAnimator.start();

                    if (openCVLoaded) {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scannerMenuDesc, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(180);
                        objectAnimator.start();

                    } else {

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraBtn, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(statusImgTextView, pvhX, pvhY);
                        objectAnimator.setDuration(200);
                        objectAnimator.setStartDelay(120);
                        objectAnimator.start();

                    }

                }

                Handler mHandler = new Handler(getMainLooper());
                Runnable mMyRunnable = new Runnable() {
                    @Override
                    public void run() {

                        galleryBtn.setOnClickListener(null);
                        cameraBtn.setOnClickListener(null);
                        imageMenuLastDesc.setOnClickListener(null);
                        scannerMenuDesc.setOnClickListener(null);

                        // The entries are hidden only after the shrink has finished. The next open
                        // makes them visible again and resets their scale to 0 before they grow.
                        galleryBtn.setVisibility(View.GONE);
                        cameraBtn.setVisibility(View.GONE);
                        fileBtn.setVisibility(View.GONE);
                        scannerBtn.setVisibility(View.GONE);

                        dialogOpen = false;
                        first_entry = false;

                        // The info panel and its click targets come back only when no purchases
                        // are stored, whether the list is null or empty. Otherwise the panel is
                        // hidden and its listeners are removed.
                        if ((PurchaseStore.getInstance(MainActivity.this).getPurchases() == null) ||
                                                         (PurchaseStore.getInstance(MainActivity.this).getPurchases().size() == 0)) {

                            infoMainLayout.setVisibility(View.VISIBLE);
                            infoMainLayout.setAlpha(1);

                            infoMainLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    collapseOptionMenu();

                                }
                            });

                            // The add icon gets its toggle listener here only when there are no
                            // purchases. In the other case it is set to null.
                            imgMenuAdd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toggleFabMenu();
                                }
                            });

                            if (settings.isPremium()) {

                                supportLinearLayout.setVisibility(View.VISIBLE);

                                supportLinearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));

                                    }
                                });
                            }
                            else {
                                supportLinearLayout.setVisibility(View.GONE);
                            }
                        }
                        else {

                            infoMainLayout.setVisibility(View.GONE);

                            imgMenuAdd.setOnClickListener(null);
                            supportLinearLayout.setOnClickListener(null);

                        }

                    }
                };

                // This runnable fires exactly when the last shrink ends, which is the last start
                // delay plus 200 ms. With premium and the scanner, the camera starts shrinking at
                // 240 ms, so it fires at 440 ms. With neither, the camera starts at 120 ms, so it
                // fires at 320 ms. Views must not go GONE before then, or the animation is cut
                // short.
                if (settings.isPremium()) {

                    if  (openCVLoaded) {
                        mHandler.postDelayed(mMyRunnable, 440);
                    }
                    else {
                        mHandler.postDelayed(mMyRunnable, 380);
                    }
                }
                else {

                    if  (openCVLoaded) {
                        mHandler.postDelayed(mMyRunnable, 380);
                    }
                    else {
                        mHandler.postDelayed(mMyRunnable, 320);
                    }


                }

            }

            // This runs only for accepted calls. clicked_btn2 therefore stays false while the menu
            // is closed and true while it is open.
            clicked_btn2 = !clicked_btn2;
        }

    }

    private AlertDialog builderErrorReady;

    /**
     * This rebuilds selectedFiles from a picker result or a shared intent. Multiple items come
     * through ClipData and a single one through getData. A null intent leaves the list empty and
     * shows nothing.
     */
    public void handleIncomingIntent(Intent intent) {

        // The list is cleared first so that an earlier selection never mixes with this one.
        selectedFiles.clear();

        if (intent != null) {

            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri nextUri = clipData.getItemAt(i).getUri();

                    // A single ClipData item is handled like the getData path. Its file info is
                    // read and it becomes pendingUri.
                    if (clipData.getItemCount() == 1) {
                        readFileInfo(nextUri);
                        pendingUri = nextUri;
                    }

                    // A URI for which createConversionJob returns null is dropped without a
                    // message.
                    ConversionTask job = createConversionJob(nextUri);
                    if (job != null) {
                        selectedFiles.add(job);
                    }

                    if (i == 0 && !freeVersion) {
                        pendingUri = nextUri;
                        break;
                    }
                }
            } else {

                Uri uri = intent.getData();
                pendingUri = uri;
                readFileInfo(pendingUri);

                ConversionTask job = createConversionJob(uri);
                if (job != null) {
                    selectedFiles.add(job);
                }

            }

            // More than 100 jobs get a toast, and no type check or onFileTypeSelected follows. For
            // example, 101 images end here.
            if (selectedFiles.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                return;
            }

            // The first job's type decides the type for the whole selection. An empty list, or a
            // first job without a type, ends in the wrong-input toast.
            if (selectedFiles.size() > 0 && selectedFiles.get(0).getFileType() != null) {

                String fileType = selectedFiles.get(0).getFileType();

                for (int i = 1; i < selectedFiles.size(); i++) {
                    if (!fileType.equals(selectedFiles.get(i).getFileType())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                    }
                }

                onFileTypeSelected(fileType);

            } else {

                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();

            }
        }
    }

}
