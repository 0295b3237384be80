package com.cyvetix.imagetotext.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import common.conversion.core.service.ConversionService;
import common.conversion.core.storage.ConversionStorage;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileEntry;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.pdfCreation.PDFCreationJob;
import com.cyvetix.imagetotext.scanner.ImageScanner;
import com.crashlytics.android.Crashlytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    //app component
    private ProductInfo billingHelper;
    private CoordinatorLayout coordinatorLayout;
    private TaskStore settings;
    private RecyclerView recyclerView;
    private boolean iabSetupDone;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private boolean isBusy;
    private boolean cropPending;
    private Uri imageUri;
    private ArrayList<ConversionTask> selectedFiles;
    private boolean firstRun;
    private boolean fromCameraFlag;
    private int pendingCount = 0;

    //gui components
    private LinearLayout emptyStateView;
    private LinearLayout supportButton;
    private ImageView addButton;
    private TextView subtitleText;
    private TextView filesLabel;
    private TextView statusText;
    private TextView optionLabelLast;
    private FrameLayout fabContainer;
    private ImageView logoView;
    private FrameLayout cameraButton;
    private FrameLayout galleryButton;
    private FrameLayout filesButton;
    private FrameLayout bannerContainer;

    private boolean dontPurgeTasks = false;

    private AlertDialog errorDialog, cameraDialog;

    private boolean isBusy2;

    public void startConversion() {
        // When this check fails the no-connection message is shown, and nothing is queued.
        if (FileUtils.isSupported(getApplicationContext())) {
            if (selectedFiles != null && selectedFiles.size() > 0) {
                if (selectedFiles.get(0).getConversionType() != null && selectedFiles.get(0).getFileExtension() != null) {

                    // These flags are set before branching, so the PDF creation path sees them
                    // too.
                    settings.setQueued(false);
                    settings.setActive(true);

                    // The first entry's conversion type and extension decide the route for the
                    // whole batch. Later entries are not checked.
                    if (selectedFiles.get(0).getConversionType().equals("IMAGE_TO_TEXT") || selectedFiles.get(0).getConversionType().equals("IMAGE_TO_PDF")) {

                        //pdf files go straight to the conversion list
                        if (selectedFiles.get(0).getFileExtension().equals("pdf")) {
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

                    emptyStateView.setVisibility(View.GONE);

                    updateUI2();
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
    public void updateUI2() {

        Crashlytics.log("MainActivity updateUI()");

        //get files
        settings.getFiles();
        // This replaces the singleton's lists with the stored ones, so entries added only to
        // PurchaseStore are dropped here. The settings calls are what keep a task listed.
        PurchaseStore.getInstance(this).setFiles(settings.getFiles());
        PurchaseStore.getInstance(this).setConversions(settings.getConversions());
        PurchaseStore.getInstance(this).setTasks(settings.getTasks());
        PurchaseStore.getInstance(this).setPendingTasks(settings.getPendingTasks());

        // While busy the list keeps queue order; otherwise it is sorted by id.
        if (isBusy)
            FileUtils.sortConversionsByOrder(PurchaseStore.getInstance(this).getConversions());
        else
            FileUtils.sortConversionsById(PurchaseStore.getInstance(this).getConversions());

        // specify an adapter
        FileEntry adapter = new FileEntry(this, PurchaseStore.getInstance(this).getConversions(), this);
        recyclerView.setAdapter(adapter);

        // Null and empty are both treated as the empty state.
        if (PurchaseStore.getInstance(this).getConversions() == null || PurchaseStore.getInstance(this).getConversions().size() == 0) {
            emptyStateView.setVisibility(View.VISIBLE);
            emptyStateView.setAlpha(1);


            //add file button click
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With fromCameraFlag set, the button opens the option menu instead of the
                    // file chooser.
                    if (fromCameraFlag) {
                        toggleFabMenu();
                    } else {
                        Intent intent = new Intent(MainActivity.this, FileChooserListActivity.class);
                        // Request code 104 identifies the chooser's result when it returns.
                        startActivityForResult(intent, 104);
                    }
                }
            });

            //support button
            if (settings.isPremium()) {
                supportButton.setVisibility(View.VISIBLE);
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    }
                });
            } else {
                supportButton.setVisibility(View.GONE);
            }
        } else {
            // Listeners are removed when the list has entries, so the hidden empty-state buttons
            // cannot react.
            emptyStateView.setVisibility(View.GONE);
            addButton.setOnClickListener(null);
            supportButton.setOnClickListener(null);
        }
    }


    public void handlePurchasedSku(String sku) {
        //unlock premium on purchase
        if (sku.equals("com.cyvetix.imagetotext.lifetime") || sku.equals("com.cyvetix.imagetotext.lifetime_push") || sku.equals("com.cyvetix.imagetotext.lifetime_a") || sku.equals("com.cyvetix.imagetotext.lifetime_b") || sku.equals("com.cyvetix.imagetotext.lifetime_1") || sku.equals("com.cyvetix.imagetotext.lifetime_2") || sku.equals("com.cyvetix.imagetotext.lifetime_3") || sku.equals("com.cyvetix.imagetotext.lifetime_4") || sku.equals("com.cyvetix.imagetotext.lifetime_5") || sku.equals("com.cyvetix.imagetotext.lifetime_6") || sku.equals("com.cyvetix.imagetotext.lifetime_7") || sku.equals("com.cyvetix.imagetotext.lifetime_8") || sku.equals("com.cyvetix.imagetotext.lifetime_9") || sku.equals("com.cyvetix.imagetotext.lifetime_10") || sku.equals("com.cyvetix.imagetotext.lifetime_11") || sku.equals("com.cyvetix.imagetotext.lifetime_12") || sku.equals("com.cyvetix.imagetotext.lifetime_13") || sku.equals("com.cyvetix.imagetotext.lifetime_14") || sku.equals("com.cyvetix.imagetotext.lifetime_15")) {

            settings.setPremium(true);
        }
    }

    public void onFileTypeSelected(String name) {
        //get selected file format
        if (settings.isPremium()) {
            // Only all-lowercase or all-uppercase names match here. A mixed-case name such as
            // "Jpg" falls through to isSupportedExtension.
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
                if (isSupportedExtension(name)) {
                    showPdfConversionDialog();
                }
            }
        } else {

            // selectedFiles must be non-null on this path. Every file is forced to IMAGE_TO_TEXT
            // with the free credit code, whatever its extension.
            for (int t = 0; t < selectedFiles.size(); t++) {
                selectedFiles.get(t).setCreditCode("CC-IMG2TXT");
                selectedFiles.get(t).setConversionType("IMAGE_TO_TEXT");
            }

            //if cropping is enabled, show editor
            if (settings.isCropEnabled()) {
                // Cropping is offered only for a single file with a known imageUri. Several files,
                // or no URI, skip the editor and convert directly.
                if (selectedFiles.size() <= 1 && imageUri != null) {
                    // A failed read or scan is only logged, and the crop editor still opens.
                    try {
                        ImageScanner.scan(readBytes(getContentResolver().openInputStream(imageUri)));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }

                    cropPending = false;

                    CropImage.activity(imageUri)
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
                showFreeConversionDialog();
            }
        }
    }


    //register the files found in the storage directory, typed by extension
    public void checkFilesInDirectory2() {
        Crashlytics.log("MainActivity checkFilesInDirectory()");

        if (settings.isFileScanEnabled()) {

            File path = ConversionStorage.getDirectory(this);
            if (path != null) {
                // listFiles() returns null when the path is not a directory or cannot be read.
                final File[] files = path.listFiles();
                if (files != null) {
                    for (int t = 0; t < files.length; t++) {
                        String _type = null;
                        // Each check below runs in turn and the last match wins, and contains()
                        // matches anywhere in the name. So "a.docx" also matches ".doc", "a.xlsx"
                        // also matches ".xls", and "a.pdf.jpg" ends as PDF2JPEG. Only all-lower or
                        // all-upper suffixes match, so ".Pdf" does not. A name matching nothing is
                        // registered with a null type.
                        if (files[t].getName().contains(".zip") || files[t].getName().contains(".zip".toUpperCase()))
                            _type = "ZIP";
                        if (files[t].getName().contains(".pdf") || files[t].getName().contains(".pdf".toUpperCase()))
                            _type = "2PDF";
                        if (files[t].getName().contains(".jpg") || files[t].getName().contains(".jpg".toUpperCase()))
                            _type = "PDF2JPEG";
                        if (files[t].getName().contains(".docx") || files[t].getName().contains(".docx".toUpperCase()))
                            _type = "PDF2DOC";
                        if (files[t].getName().contains(".doc") || files[t].getName().contains(".doc".toUpperCase()))
                            _type = "PDF2DOC";
                        if (files[t].getName().contains(".xlsx") || files[t].getName().contains(".xlsx".toUpperCase()))
                            _type = "PDF2XLS";
                        if (files[t].getName().contains(".xls") || files[t].getName().contains(".xls".toUpperCase()))
                            _type = "PDF2XLS";
                        if (files[t].getName().contains(".pptx") || files[t].getName().contains(".pptx".toUpperCase()))
                            _type = "PDF2PPTX";
                        if (files[t].getName().contains(".ppt") || files[t].getName().contains(".ppt".toUpperCase()))
                            _type = "PDF2PPTX";
                        if (files[t].getName().contains(".dwg") || files[t].getName().contains(".dwg".toUpperCase()))
                            _type = "PDF2DWG";

                        settings.addFile(files[t], _type);

                    }
                }
            }

        }

        // This runs even when scanning is disabled, so the in-memory file list always mirrors
        // settings.
        PurchaseStore.getInstance(this).setFiles(settings.getFiles());

    }


    public void collapseOptionMenu() {
        // This acts only while firstRun is true and then clears it. Later calls do nothing until
        // firstRun is set again.
        if (firstRun) {
            cameraButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            filesButton.setVisibility(View.GONE);
            filesLabel.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.GONE);
            optionLabelLast.setVisibility(View.GONE);
            isBusy2 = false;

            firstRun = false;
            // A 1 ms duration snaps the logo back from 135 to 0 degrees without a visible
            // animation.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(logoView, "rotation", 135, 0);
            animator.setDuration(1);
            animator.start();

            if (PurchaseStore.getInstance(this).getConversions() == null || PurchaseStore.getInstance(this).getConversions().size() == 0) {
                emptyStateView.setVisibility(View.VISIBLE);
                emptyStateView.setAlpha(1);
                // In the empty state a tap also collapses the menu. That tap does nothing once
                // firstRun is false.
                emptyStateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseOptionMenu();
                    }
                });
            }
        }
    }


}
