package com.cyvetix.imagetotext.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConfigFlags;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;

/**
 * Main screen activity. The options menu here drives capture, import, sorting, rating, purchases,
 * restore and contact, and each path applies the conversion-limit, runtime-permission and edition
 * rules before starting anything.
 */
public class MainActivity extends AppCompatActivity {

    private TextView statusText;
    private Uri pendingUri;
    private ImageView logoView;
    private RecyclerView recyclerView;
    private LinearLayout emptyStateView;
    private TaskStore settings;
    private String mimeType;
    private boolean isFreeUser, lifetimeOwned, conversionLimitReached;
    /**
     * Set by any star tap in the review dialog. Send only stores and logs a rating while this is
     * true; otherwise it shakes the stars instead.
     */
    private boolean hasPendingRetry = false;
    private boolean firstRun;
    private String cachedPath;
    /**
     * Static, so one value is shared by every instance. It chooses between TakePhotoActivity and
     * dispatchCameraIntent().
     */
    private static boolean openCvSupported;
    /**
     * Star count picked in the review dialog, 0 to 5. It is saved with the comment and sent as
     * Rate_Stars when the review is submitted.
     */
    private int retryCount = 0;
    /**
     * Holds the sort choice: true means date order, false means name order. The sort dialog reads
     * it to pre-check a radio button and writes it back together with settings.setSortByDate.
     */
    private boolean isBusy;

    private boolean iabSetupDone;
    private IabHelper billingHelper2;
    private ProductInfo billingHelper;
    private CoordinatorLayout coordinatorLayout;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private ArrayList<String> productIds;
    public IabHelper.OnQueryInventoryListener inventoryListener;
    private FirebaseAnalytics analytics;


    /**
     * The photo branch declares a local cameraDialog that shadows this field, so that branch never
     * assigns the field.
     */
    private AlertDialog cameraDialog;
    private AlertDialog errorDialog;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.action_take_photo:

                // Only non-free users refresh these flags. For free users the gate below is false
                // whatever the flags hold.
                if (!isFreeUser) {
                    lifetimeOwned = ConfigFlags.hasLifetimeLicense();
                    conversionLimitReached = ConfigFlags.hasConversionLimit();
                }

                // The gate applies only to a non-free user who has reached the limit and holds no
                // lifetime license. Such a user gets the upgrade snackbar and the camera is never
                // opened.
                if (!isFreeUser && conversionLimitReached && !lifetimeOwned) {
                    Snackbar coversionLimit = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    coversionLimit.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    coversionLimit.j();

                    return super.onOptionsItemSelected(item);
                }

                // Runtime permissions exist from API 23 (M). Below that, permissions are granted
                // at install and the checks are skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                        View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);

                        // The positive button gets a null listener here and a real one after
                        // show(). A listener set through getButton does not auto-dismiss, so the
                        // click handler dismisses the dialog itself.
                        final AlertDialog permissionsDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setView(dialogView)
                                .setPositiveButton(getString(R.string.ok_i_understand), null)
                                .create();

                        // Not cancelable and not closed by outside taps, so the button, which
                        // requests the permission, is the only way out.
                        permissionsDialog.setCancelable(false);
                        permissionsDialog.setCanceledOnTouchOutside(false);
                        permissionsDialog.show();
                        // getButton is called after show() because AlertDialog creates its buttons
                        // when shown. Called earlier, it yields no button.
                        permissionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request code 205 marks storage requested from the camera action.
                                // The file-picker path uses 204, so the permission result can tell
                                // which action asked.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);
                                permissionsDialog.dismiss();
                            }
                        });

                        // Returns without opening the camera. The user must pick the action again
                        // after granting.
                        return super.onOptionsItemSelected(item);
                    }

                    // With openCvSupported, the in-app camera screen needs CAMERA granted first.
                    // Otherwise the system camera intent is used and no camera permission is
                    // checked here.
                    if (openCvSupported) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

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
                                        // Request code 203 marks the camera permission request.
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 203);
                                        cameraDialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));
                        }
                    } else {
                        dispatchCameraIntent();
                    }


                } else {

                    if (openCvSupported) {
                        startActivity(new Intent(MainActivity.this, TakePhotoActivity.class));
                    } else {
                        dispatchCameraIntent();
                    }

                }
                break;



            case R.id.action_device_files:

                if (!isFreeUser) {
                    lifetimeOwned = ConfigFlags.hasLifetimeLicense();
                    conversionLimitReached = ConfigFlags.hasConversionLimit();
                }

                // Same conversion-limit gate as the camera action, so importing from files is
                // blocked under the same conditions.
                if (!isFreeUser && conversionLimitReached && !lifetimeOwned) {
                    Snackbar coversionLimit = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    coversionLimit.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    coversionLimit.j();

                    return super.onOptionsItemSelected(item);
                }




                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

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
                                // Request code 204 marks storage requested from the file-picker
                                // action.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);
                                permissionsDialog.dismiss();
                            }
                        });



                        return super.onOptionsItemSelected(item);
                    }


                    // Cleared before picking so a leftover URI from an earlier pick is not taken
                    // for this result.
                    pendingUri = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    // Multi-select is offered only when allowsMultiSelect() or isProVersion() is
                    // true. Request code 106 means single image, 101 means multiple allowed, so
                    // the result handler can tell them apart.
                    if (!ConfigFlags.allowsMultiSelect() && !ConfigFlags.isProVersion()) {
                        startActivityForResult(i, 106);

                    } else {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(i, 101);
                    }



                } else {

                    // Pre-M path, identical to the branch above but without the storage permission
                    // gate.
                    pendingUri = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    if (!ConfigFlags.allowsMultiSelect() && !ConfigFlags.isProVersion()) {
                        startActivityForResult(i, 106);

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

                // updateUI2 runs before the dialog is built as well as after a confirmed choice.
                updateUI2();

                View sortingView = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null);

                final RadioButton radioButtonD = (RadioButton) sortingView.findViewById(R.id.radio_button_sort_date);
                final RadioButton radioButtonF = (RadioButton) sortingView.findViewById(R.id.radio_button_sort_name);

                // Pre-checks the radio button matching the current isBusy value, so opening and
                // cancelling leaves the sort unchanged.
                if (isBusy) {
                    radioButtonD.setChecked(true);
                } else {
                    radioButtonF.setChecked(true);
                }



                final AlertDialog sortDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setView(sortingView)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create();

                sortDialog.show();

                // Only OK applies the choice. Cancel uses the default handler and changes nothing.
                sortDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (radioButtonD.isChecked()) {

                            // settings and isBusy are updated together so the stored sort and the
                            // in-memory flag stay in step.
                            settings.setSortByDate(true);
                            isBusy = true;

                        } else {

                            isBusy = false;
                            settings.setSortByDate(false);

                        }

                        updateUI2();
                        sortDialog.dismiss();

                    }
                });


                break;





            case R.id.action_recommend_us:

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Co. conversion apps");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.apps-vendor.example/mobileApps");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_us)));

                // The same action is logged to both Answers and Firebase Analytics, with matching
                // attribute names.
                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Recommend app", "Share link"));

                analytics.logEvent("A_Rate_and_recommend_app", FileUtils.createBundle("Recommend_App", "Share link", null, null));

                break;



            case R.id.action_rate:

                View reviewView = LayoutInflater.from(this).inflate(R.layout.review_us_dialog, null);

                final ImageView firstStar = (ImageView) reviewView.findViewById(R.id.star_one);
                final ImageView secondStar = (ImageView) reviewView.findViewById(R.id.star_two);
                final ImageView thirdStar = (ImageView) reviewView.findViewById(R.id.star_three);
                final ImageView fourthStar = (ImageView) reviewView.findViewById(R.id.star_four);
                final ImageView fifthStar = (ImageView) reviewView.findViewById(R.id.star_five);
                final TextView infoLine = (TextView) reviewView.findViewById(R.id.review_info_line);
                final TextView thankYouText = (TextView) reviewView.findViewById(R.id.review_thank_you);
                final EditText comments = (EditText) reviewView.findViewById(R.id.review_edit_text);
                final Button sendReview = (Button) reviewView.findViewById(R.id.review_button);
                final LinearLayout progressLayout = (LinearLayout) reviewView.findViewById(R.id.review_progress);
                final LinearLayout ratingStars = (LinearLayout) reviewView.findViewById(R.id.review_stars_layout);
                final LinearLayout reviewInfo = (LinearLayout) reviewView.findViewById(R.id.review_info);
                final ProgressBar progressBar = (ProgressBar) reviewView.findViewById(R.id.review_bar);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Rate (UI)", "Options menu"));

                analytics.logEvent("A_Rate_and_recommend_app", FileUtils.createBundle("Rate_UI", "Options menu", null, null));

                // Check previous comments
                if (!ConfigFlags.getReviewComment().equals("")) {

                    comments.setText(ConfigFlags.getReviewComment());

                }

                // Design the UI layout
                int savedRating = ConfigFlags.getSavedRating();
                // Restores the saved rating's star images, info line and retryCount. Any value
                // outside 1 to 5 falls to default, which shows empty stars with a count of 0.
                // hasPendingRetry is not changed here.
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
                            retryCount = 1;
                            break;

                        case 2:
                            firstStar.setImageResource(2131165445);
                            secondStar.setImageResource(2131165445);
                            thirdStar.setImageResource(2131165317);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.two_star));
                            retryCount = 2;
                            break;

                        case 3:
                            firstStar.setImageResource(2131165444);
                            secondStar.setImageResource(2131165444);
                            thirdStar.setImageResource(2131165444);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.three_star));
                            retryCount = 3;
                            break;

                        case 4:
                            firstStar.setImageResource(2131165442);
                            secondStar.setImageResource(2131165442);
                            thirdStar.setImageResource(2131165442);
                            fourthStar.setImageResource(2131165442);
                            fifthStar.setImageResource(2131165317);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.four_star));
                            retryCount = 4;
                            break;

                        case 5:
                            firstStar.setImageResource(2131165441);
                            secondStar.setImageResource(2131165441);
                            thirdStar.setImageResource(2131165441);
                            fourthStar.setImageResource(2131165441);
                            fifthStar.setImageResource(2131165441);
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText(getString(R.string.five_star));
                            retryCount = 5;
                            break;

                        default:
                            firstStar.setImageResource(2131165317);
                            secondStar.setImageResource(2131165317);
                            thirdStar.setImageResource(2131165317);
                            fourthStar.setImageResource(2131165317);
                            fifthStar.setImageResource(2131165317);
                            retryCount = 0;
                            break;
                    }

                } else {

                    firstStar.setImageResource(2131165317);
                    secondStar.setImageResource(2131165317);
                    thirdStar.setImageResource(2131165317);
                    fourthStar.setImageResource(2131165317);
                    fifthStar.setImageResource(2131165317);
                    retryCount = 0;

                }



                // No buttons are added. The dialog closes through the star links, the delayed
                // dismiss after sending, or normal back and outside-touch cancel.
                final AlertDialog reviewDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setView(reviewView)
                        .create();
                reviewDialog.show();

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

                        // A star tap enables sending. The rating itself is stored only when Send
                        // is pressed.
                        hasPendingRetry = true;
                        retryCount = 1;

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

                        hasPendingRetry = true;
                        retryCount = 2;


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

                        hasPendingRetry = true;
                        retryCount = 3;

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

                        hasPendingRetry = true;

                        // Four and five stars skip the comment step: the rating is stored right
                        // away and the store page opens.
                        settings.setRating(4);

                        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                .putCustomAttribute("Rate (Stars)", "4"));

                        Bundle bundle4 = new Bundle();
                        bundle4.putInt("Rate_Stars", 4);
                        analytics.logEvent("A_Rate_and_recommend_app", bundle4);

                        final String packageName = getPackageName();
                        // The dialog is dismissed before each startActivity. The store app is
                        // tried first, and if no activity handles the market scheme,
                        // ActivityNotFoundException switches to the web page.
                        try {
                            reviewDialog.dismiss();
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

                        hasPendingRetry = true;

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



                comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        comments.setCursorVisible(true);

                    }
                });



                sendReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sending stores the comment text and retryCount, then shows progress.
                        // Without a tapped star it only shakes the stars row.
                        if (hasPendingRetry) {

                            settings.setReviewComment(comments.getText().toString());
                            settings.setRating(retryCount);

                            progressLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            reviewInfo.setVisibility(View.INVISIBLE);
                            // Both handlers post to the main looper, so the runnables touch views
                            // on the UI thread.
                            Handler handler = new Handler(getMainLooper());
                            // Timeline: at 1350 ms the bar hides and the thank-you text fades in
                            // over 450 ms, finishing at 1800 ms. The dialog closes at 2550 ms,
                            // leaving the text fully shown for 750 ms.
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
                                    .putCustomAttribute("Rate (Stars)", String.valueOf(retryCount)));

                            Bundle bundle6 = new Bundle();
                            bundle6.putInt("Rate_Stars", retryCount);
                            analytics.logEvent("A_Rate_and_recommend_app", bundle6);


                        } else {

                            // Shake made of three 100 ms rotations with start delays of 0, 100 and
                            // 200 ms: 0 to 5 degrees, 5 to -5, then -5 to 0. The row ends level
                            // after 300 ms.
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
                Intent startPerchases = new Intent(this, PurchasesActivity.class);
                startActivity(startPerchases);


                break;




            case R.id.action_restore:

                // Nothing happens when billingHelper2 is null. iabSetupDone is set before the
                // query, so it is true even if the query then throws.
                if (billingHelper2 != null) {

                    iabSetupDone = true;

                    try {

                        // Any exception from starting the query is shown as a service-unavailable
                        // toast, and the menu action still completes normally.
                        billingHelper2.queryInventoryAsync(true, productIds, inventoryListener);

                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }

                }

                break;






            case R.id.action_contact:

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("mobile.support@mail.example")));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@mail.example"});

                // The three subjects differ only in trailing punctuation: three dots for pro, one
                // dot for lite, none otherwise.
                if (ConfigFlags.isProVersion()) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                } else if (ConfigFlags.isLiteVersion()) {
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


        // Every case, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }


}
