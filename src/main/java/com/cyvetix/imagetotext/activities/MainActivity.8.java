package com.cyvetix.imagetotext.activities;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import app.core.util.download.DownloadHelper;
import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.model.FileUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.util.ArrayList;

/**
 * Main screen. The context menu acts on PurchaseStore's conversions list by position and mirrors
 * each change into settings (TaskStore).
 */
public class MainActivity extends AppCompatActivity {

    private ArrayList<ConversionTask> selectedFiles;
    private ImageView logoView;
    private LinearLayout emptyStateView;
    private RecyclerView recyclerView;
    private IabHelper billingHelper;
    private TaskStore settings;
    private IabHelper.OnSetupFinishedListener purchaseListener;
    private boolean firstRun;
    private AlertDialog errorDialog;
    private AlertDialog cameraDialog;
    private Uri imageUri;
    private boolean isBusy;
    private FirebaseAnalytics analytics;
    private ArrayList<String> productIds;
    private ProductInfo billingHelper2;
    private DownloadHelper downloadHelper;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout adContainer;
    private boolean hasPendingRetry = false;








    /**
     * Opens the menu that fits conversionTask's status. The status sets are disjoint, so at most
     * one dialog opens, and statuses outside them open none. position must index the same entry in
     * PurchaseStore's conversions list. Every listener reads that list at position when tapped,
     * not conversionTask, so if the list shifts while a dialog is open the action hits whatever
     * entry sits there then.
     */
    public void showContextMenu(final ConversionTask conversionTask, final int position){
        collapseOptionMenu();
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

                    // Re-reads the status at click time. Any status other than 1, 10 and 3,
                    // including 2, falls through to the final branch and becomes 7.
                    if (PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 1 || PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 10) {
                        // Status 8 is what the retry-upload menu below handles.
                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setStatus(8);
                        PurchaseStore.getInstance(MainActivity.this).setUploadCancelled(true);
                        PurchaseStore.getInstance(MainActivity.this).setUploadProgress(0);
                        // Cancels every job with this tag, not only this entry's.
                        WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Uploading"));
                        // Each event goes to both Answers and Firebase. Premium users also get the
                        // matching "Paid" event.
                        analytics.logEvent("A_Conversions", FileUtils.createBundle("Cancelled",  "Uploading", null, null));
                        if(settings.isPremium()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled", "Uploading"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Cancelled",  "Uploading", null, null));
                        }
                    } else if(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getStatus() == 3){
                        // Status 9 is what the retry-download menu below handles.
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
                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setStatus(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Converting"));
                        analytics.logEvent("A_Conversions", FileUtils.createBundle("Cancelled",  "Converting", null, null));
                        if(settings.isPremium()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Cancelled", "Converting"));
                            analytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Cancelled",  "Converting", null, null));
                        }
                    }
                    // Persists the new status before the list is redrawn.
                    settings.updateConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.setListChanged(true);
                    updateUI2();
                    cDialog.dismiss();
                }
            });
        }

        // 7 is the status a cancelled conversion gets above. These entries only offer removal from
        // the list.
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
                    // Guards only against an empty list. position must still be in range, or get
                    // and remove throw.
                    if (PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        // Incomplete entries go through removeIncompleteConversion. Completed ones
                        // use deleteConversion further down.
                        settings.removeIncompleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI2();
                    removeListDialog.dismiss();
                }
            });

        }

        // Status 8 is set when an upload is cancelled. Retrying builds a fresh task and runs it
        // through startConversion.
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

                    ConversionTask conversionTask1 = new ConversionTask();
                    // Works on a copy so the new task does not share its object with the list
                    // entry.
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask1);
                    conversionTask1.setStatus(1);
                    conversionTask1.setWorkState("RUNNING");
                    conversionTask1.setTimestamp(System.currentTimeMillis());
                    conversionTask1.setTimestamp(System.currentTimeMillis());

                    // Gives the retry its own temp name instead of the one copied from the old
                    // entry.
                    String uniqueFileName = FileUtils.generateTempName();
                    conversionTask1.setTempName(uniqueFileName);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Upload failed"));
                    analytics.logEvent("A_UI_Actions", FileUtils.createBundle( "Try_again_UI", "List", "Try_again_Status", "Upload failed"));

                    // The retry becomes the only selected file, so startConversion sees just this
                    // task.
                    selectedFiles.clear();
                    selectedFiles.add(conversionTask1);
                    // The old entry's records are deleted from settings, but it stays in
                    // PurchaseStore's in-memory list.
                    settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.deleteUploadRecord(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));

                    // Runs on the main thread 200 ms later, after this click handler has returned
                    // and the dialog is dismissed.
                    Handler handler = new Handler(getMainLooper());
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
                    updateUI2();
                    tryAgainDialog.dismiss();
                }
            });
        }

        // Status 9 is set when a download is cancelled. Retrying puts the copy back at status 3,
        // the status the cancel menu treats as downloading.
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

                    ConversionTask conversionTask1 = new ConversionTask();
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask1);
                    conversionTask1.setStatus(3);
                    // The pending download is set before the delayed runnable creates the
                    // DownloadHelper, so it is in place when startDownload runs.
                    PurchaseStore.getInstance(MainActivity.this).setPendingDownload(conversionTask1);
                    // Old rows are removed first and the copy's rows are inserted after, so only
                    // the copy's records remain.
                    settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.deleteDownloadRecord(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                    settings.insertConversion(conversionTask1);
                    settings.insertDownloadRecord(conversionTask1);


                    Answers.getInstance().logCustom(new CustomEvent("UI Actions").putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Download failed"));
                    analytics.logEvent("A_UI_Actions", FileUtils.createBundle( "Try_again_UI", "List", "Try_again_Status", "Download failed"));


                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A new DownloadHelper replaces any previous one on each retry.
                            downloadHelper = new DownloadHelper(MainActivity.this);
                            downloadHelper.startDownload();
                            updateUI2();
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
                    updateUI2();
                    tryAgainDialog.dismiss();
                }
            });
        }

        // Status 4 is the only status that offers open, share, rename, delete and details.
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
                    File file = new File(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFilePath());
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    // The chooser starts with these flags.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent chooser;

                    //check SDK and use FileProvider if necessary
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // The authority is a literal here but built from getPackageName() in
                        // share. Both must match the provider declared in the manifest.
                        Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.cyvetix.imagetotext.fileprovider", file);
                        String type = ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        openIntent.setDataAndType(fileUri, type);
                        // Without these grants the receiving app cannot read the content URI.
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        chooser = Intent.createChooser(openIntent, getString(R.string.open_file));
                    } else {
                        // Below API 24 a plain file URI can still be handed to other apps.
                        Uri fileUri = Uri.fromFile(file);
                        String type = ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        openIntent.setDataAndType(fileUri, type);
                        chooser = Intent.createChooser(openIntent, getString(R.string.open_file));
                    }

                    //check that there is an app installed to open the file
                    boolean isAppInstalled = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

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
                        // Only read access is granted for sharing.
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

                    // The options dialog closes before the rename dialog opens, so only one is on
                    // screen.
                    optionsDialog.dismiss();

                    final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText rename = dialogView.findViewById(R.id.rename_edittext);

                    // The base name is the text before the last '.'. For example "scan.txt" gives
                    // "scan". A name without a '.' makes lastIndexOf return -1, and substring then
                    // throws.
                    final String oldName = PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName().substring(0, PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName().lastIndexOf('.'));
                    rename.setText(oldName);

                    final AlertDialog renameDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(dialogView)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    renameDialog.show();

                    // The listener is replaced after show(), because getButton returns null before
                    // then. Replacing it also keeps the dialog open when the name is taken, since
                    // the default listener would dismiss it.
                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean hasExisting = FileUtils.hasExistingCopy(rename.getText().toString(), PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), MainActivity.this);

                            // Goes ahead when no other file has the name, or when the name is
                            // unchanged. An unchanged name only closes the dialog.
                            if (!hasExisting || oldName.equals(rename.getText().toString())) {

                                if(!oldName.equals(rename.getText().toString())){

                                    ConversionTask conversionTask = new ConversionTask();
                                    // pastName and the copy are both captured before setFileName,
                                    // so the old name and old path survive the rename.
                                    String pastName = PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName();
                                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask);
                                    File oldFile = new File(conversionTask.getFilePath());

                                    // The stored extension is appended again, so the user only
                                    // ever edits the base name.
                                    PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setFileName(rename.getText().toString() + ConversionStorage.getExtension(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position)));

                                    File dir = ConversionStorage.getOutputDirectory(MainActivity.this);

                                    if (dir != null) {
                                        // The new file keeps the output directory and takes only
                                        // the new name.
                                        File newFile = new File(dir, PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getFileName());
                                        PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).setFilePath(newFile.getPath());
                                        if(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position).getRemoteId().equals(" ")) {
                                            // renameConversion is given pastName, the name the
                                            // entry had before this rename.
                                            settings.renameConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), pastName);
                                        } else {
                                            settings.updateConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                                        }
                                        // The stored entry is updated before the file on disk is
                                        // moved.
                                        oldFile.renameTo(newFile);

                                        // The new path is scanned so the media index picks up the
                                        // file. The old path is scanned so the index notices it is
                                        // gone.
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{newFile.getPath()}, new String[]{ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position))}, null);
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{oldFile.getPath()}, new String[]{ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position))}, null);

                                        updateUI2();
                                    } else {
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
                    if(PurchaseStore.getInstance(MainActivity.this).getConversions().size() > 0) {
                        // Removing a completed entry drops its record but leaves the file on disk.
                        settings.deleteConversion(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position));
                        PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    }
                    updateUI2();
                    optionsDialog.dismiss();
                }
            });

            //delete file
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Snapshot of the whole list, taken before removal, for undo.
                    final ArrayList<ConversionTask> deletedList = FileUtils.copyConversions(PurchaseStore.getInstance(MainActivity.this).getConversions());
                    final ConversionTask conversionTask = new ConversionTask();
                    // A copy of the entry outlives the removal, so the snackbar callbacks can
                    // still reach its path and record.
                    FileUtils.copyConversionState(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position), conversionTask);
                    PurchaseStore.getInstance(MainActivity.this).getConversions().remove(position);
                    // The record goes at once, but the file stays on disk until the snackbar is
                    // dismissed without undo.
                    settings.deleteConversion(conversionTask);
                    updateUI2();

                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                    snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo restores the whole snapshot, so any other change made to the
                            // list while the snackbar was up is replaced.
                            PurchaseStore.getInstance(MainActivity.this).setConversions(deletedList);
                            settings.insertConversion(conversionTask);
                            updateUI2();
                        }
                    });
                    snackbar.show();
                    // The callback is added after show() but still runs, because dismissal comes
                    // later.
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            // the file is only removed from disk when the deletion was not undone
                            if (event != DISMISS_EVENT_ACTION) {
                                File file = new File(conversionTask.getFilePath());
                                file.delete();
                                settings.deleteConversion(conversionTask);
                                try {
                                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{ConversionStorage.getMimeType(PurchaseStore.getInstance(MainActivity.this).getConversions().get(position))}, null);
                                } catch (IndexOutOfBoundsException ioobe) {
                                    // no entry left at this position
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

                    // This local optionsDialog shadows the menu dialog, which was already
                    // dismissed above. The OK listener closes only the details dialog.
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
}
