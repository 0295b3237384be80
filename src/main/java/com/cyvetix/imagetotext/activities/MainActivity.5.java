package com.cyvetix.imagetotext.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.scanner.ImageScanner;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Main screen that asks the user how the selected files should be converted. Each option tags
 * every entry of selectedFiles with a converter and a conversion type, then either starts the
 * conversion or, for a single image, opens the cropper first.
 */
public class MainActivity extends AppCompatActivity {

    //region MEMBERS
    private ArrayList<String> productIds;
    private FirebaseAnalytics analytics;
    private TaskStore settings;
    private ImageView addButton;
    private FrameLayout adContainer;
    /**
     * Holds the update prompt built in showUpdateDialog, so its button handlers can dismiss it.
     */
    private AlertDialog errorDialog;
    private ImageView logoView;
    private boolean isDialogShown;
    private ProductInfo billingHelper;
    private IabHelper billingHelper2;
    /**
     * Also receives the rate dialog in showRateDialog, so whatever dismisses this field can close
     * that dialog too.
     */
    private AlertDialog progressDialog;
    private Uri imageUri;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private boolean iabSetupDone;
    private boolean hasPendingRetry = false;
    private int retryCount = 0;
    /**
     * Records which image option opened the cropper: true for the PDF choice, false for the text
     * choice. It is set just before the cropper starts, so it describes the crop currently in
     * progress.
     */
    private boolean cropPending;
    private ArrayList<ConversionTask> selectedFiles;
    //endregion

    public void showImageConversionDialog() {
        // Image options. Each option tags all tasks the same way and then either crops a single
        // image or converts directly.
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_for_image, null);
        LinearLayout linearLayout = textEntryView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout linearLayout1 = textEntryView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(textEntryView).create();

        // Listeners are attached after show(). Clicks arrive on the main thread, so none can fire
        // before this method returns.
        dialog.show();
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every task gets the same converter and type before anything else runs, so one
                // tap never produces a mixed batch.
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_PDF");
                }
                // Zero or one selected file with a known imageUri goes through the cropper first.
                // A larger selection, or no imageUri, goes straight to conversion.
                if (selectedFiles.size() <= 1 && imageUri != null) {
                    try {
                        // The raw image is handed to ImageScanner before cropping. A failed open
                        // or read is only logged, and the cropper still opens.
                        InputStream is = getContentResolver().openInputStream(imageUri);
                        ImageScanner.setImageBytes(readBytes(is));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    cropPending = true;
                    // Output is JPEG at quality 90. A padding ratio of 0.05 starts the crop window
                    // 5% in from each edge, so on a 1000 px wide image it spans about 900 px.
                    // Rotation is allowed but flipping is not.
                    CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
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
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("CC-IMG2TXT");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_TEXT");
                }
                // Same flow as the PDF option above. Only the converter, the type and the
                // cropPending value differ.
                if (selectedFiles.size() <= 1 && imageUri != null) {
                    try {
                        InputStream is = getContentResolver().openInputStream(imageUri);
                        ImageScanner.setImageBytes(readBytes(is));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    // False marks this crop as belonging to the text option, in contrast with the
                    // PDF option above.
                    cropPending = false;
                    CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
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

    public void showUpdateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View updatePromptView = inflater.inflate(R.layout.new_version_available, null);

        // Prompt to update the app. "Later" only records the postponement, and "Update" opens the
        // store listing through a chooser.
        errorDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(updatePromptView)
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setUpdateReminderPostponed(true);
                        errorDialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "https://play.google.com/store/apps/details?id=com.cyvetix.imagetotext";
                        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.complete_action_using));
                        // startActivity throws ActivityNotFoundException when nothing resolves the
                        // intent, so the resolver is queried first and a toast is shown instead.
                        boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }
                        errorDialog.dismiss();
                    }
                }).create();
        errorDialog.show();
    }

    /**
     * Options for PDF input. The converter and the conversion type are set to the same string for
     * each target.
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
                startConversion();
                dialog.dismiss();
                updateUI2();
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
                updateUI2();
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
                updateUI2();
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
                updateUI2();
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
                updateUI2();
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
                updateUI2();
            }
        });
    }

    /**
     * Options for PUB input. The PDF option pairs the shared "2PDF" converter with type "PUB2PDF",
     * while the Word option uses "CC-PUB2DOC" for both.
     */
    public void showPubConversionDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_for_pub, null);
        LinearLayout linearLayout = textEntryView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout linearLayout1 = textEntryView.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(textEntryView).create();

        dialog.show();
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    selectedFiles.get(i).setConversionType("PUB2PDF");
                }
                startConversion();
                dialog.dismiss();
                updateUI2();
            }
        });
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("CC-PUB2DOC");
                    selectedFiles.get(i).setConversionType("CC-PUB2DOC");
                }
                startConversion();
                dialog.dismiss();
                updateUI2();
            }
        });
    }

    /**
     * Shown only while the stored flag allows it. "Rate" and "No thanks" clear that flag. "Remind
     * me later" and "Contact support" leave it set, so the dialog can appear again.
     */
    public void showRateDialog() {
        if (settings.shouldShowRateDialog()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View rateDialogView = inflater.inflate(R.layout.rate_us_layout2, null);
            LinearLayout rate = rateDialogView.findViewById(R.id.rate_able2doc);
            LinearLayout contactSupport = rateDialogView.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout noThanks = rateDialogView.findViewById(R.id.no_thanks);
            LinearLayout remindMeLater = rateDialogView.findViewById(R.id.rate_remind_me_later);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(rateDialogView).show();
            // Kept in progressDialog so the rate dialog can be dismissed from outside these
            // handlers.
            progressDialog = dialog;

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
                    // The flag is cleared whether or not a store app was found, so the prompt does
                    // not return after a rate tap.
                    settings.setShowRateDialog(false);
                    // The same rating event is logged to both Answers and Firebase Analytics.
                    // Event names must stay stable for both reports.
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
                    // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle
                    // email.
                    Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                    sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                    // The three subjects differ only in trailing punctuation ("...", "." or none),
                    // so the build type can be told from the subject line alone.
                    if (settings.isPlayStoreBuild()) {
                        sendToIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                    } else if (settings.isAlternateStoreBuild()) {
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
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Show the dialog offering conversion of the selected files to PDF
     */
    public void showPdfConversionDialog() {

        // Offers a single conversion to PDF for the current selection.
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.conversion_type_dialog_2pdf, null);
        LinearLayout linearLayout = textEntryView.findViewById(R.id.word_conversion);
        ImageView iconView = textEntryView.findViewById(R.id.input_conversion_icon);
        ImageView conversionCheckIcon = textEntryView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView conversionLockIcon = textEntryView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView priceText = textEntryView.findViewById(R.id.conversion_price_text_2pdf);
        TextView typeText = textEntryView.findViewById(R.id.conversion_type_text);
        TextView subTypeText = textEntryView.findViewById(R.id.conversion_type_subtitle);

        // The icon and label come from the first selected file, so this dialog requires at least
        // one selected file. An empty list throws IndexOutOfBoundsException here.
        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), FileUtils.getExtensionIconRes(selectedFiles.get(0))));
        typeText.setText(FileUtils.getConversionLabel(selectedFiles.get(0), this));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(textEntryView).create();
        dialog.show();

        // This option is always presented as unlocked: the check icon shows, and the lock and
        // price are hidden.
        conversionCheckIcon.setVisibility(View.VISIBLE);
        conversionLockIcon.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);
        subTypeText.setText(getString(R.string.unlocked_conversion));

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConverter("2PDF");
                    // The conversion type of every task is derived from the first file, so the
                    // batch is treated as one input type.
                    selectedFiles.get(i).setConversionType(FileUtils.getConversionType(selectedFiles.get(0)));
                }
                startConversion();
                dialog.dismiss();
                updateUI2();
            }
        });
    }


    /**
     * Show the conversion type dialog for XPS files
     */
    public void showXpsConversionDialog() {
        // Options for XPS input. The converter and the conversion type match for each target.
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
                updateUI2();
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
                updateUI2();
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
                updateUI2();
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
                updateUI2();
            }
        });
    }

}
