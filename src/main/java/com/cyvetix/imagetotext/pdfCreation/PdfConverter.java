/*
 * Turns queued conversion tasks into finished files and tells the user how each went. processQueue
 * reads every stored task. Image-to-PDF tasks have their source copied into the output directory
 * under a unique .pdf name, then the source is deleted and the task is marked completed.
 * Image-to-text tasks are moved to a running PDF2TXT state, and the storage lock is released. Each
 * outcome is announced as an ordered broadcast carrying a built Notification, whose id is the
 * task's list index, plus a UI refresh broadcast. scheduleJob separately queues PDFDeliveryJob
 * with JobScheduler.
 */
package com.cyvetix.imagetotext.pdfCreation;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import core.shared.data.lock.ConversionLock;
import app.core.util.storage.ConversionStorage;

public class PdfConverter {

    /**
     * Used for storage paths, string and colour resources, PendingIntents and every broadcast this
     * class sends.
     */
    private Context context;

    public PdfConverter(Context context) {
        this.context = context;
        // Crashlytics is set up here so that the Crashlytics.logException call in processQueue's
        // catch block has an initialised kit to report to.
        Fabric.with(this.context, new Crashlytics());
    }

    /**
     * Goes through the list once, by index. The index doubles as the notification id, so task 2's
     * success or failure replaces any earlier notification with id 2.
     */
    public void processQueue() {
        TaskStore taskStore = new TaskStore(this.context);
        ArrayList<ConversionTask> tasks = taskStore.getTasks();

        for (int i = 0; i < tasks.size(); i++) {
            // Both type strings go through the same copy-to-PDF path. Types matching neither
            // branch, including PDF2TXT, are skipped.
            if (tasks.get(i).getConversionType().equals("JPG2PDF") || tasks.get(i).getConversionType().equals("IMAGE_TO_PDF")) {
                // This runs outside the try block. A URI with no path makes requireNonNull throw a
                // NullPointerException, which leaves processQueue without a failure notification.
                File source = new File(Objects.requireNonNull(Uri.parse(tasks.get(i).getUri()).getPath()));
                String ext = ".pdf";
                String newFileName;
                File fileDest = null;

                //Setup the output name
                if (tasks.get(i).getFileName().contains(".")) {
                    // The last dot is used, so "scan.page.jpg" becomes "scan.page" plus ".pdf",
                    // giving "scan.page.pdf".
                    int pos = tasks.get(i).getFileName().lastIndexOf(".");
                    newFileName = tasks.get(i).getFileName().substring(0, pos);
                    newFileName += ext;
                } else {
                    //files without an extension are named using the current timestamp.
                    newFileName = "DOC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ext;
                }
                // The result can be null. The check below treats a null name as no destination.
                newFileName = FileUtils.generateUniqueFileName(newFileName, tasks.get(i), this.context);

                if (newFileName != null) {
                    fileDest = new File(ConversionStorage.getOutputDirectory(this.context), newFileName);
                }

                // The return ends the whole loop, so tasks after this one stay untouched until
                // processQueue runs again.
                if (fileDest == null) {
                    Toast.makeText(this.context, this.context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                    showFailure(tasks.get(i), taskStore, i);
                    return;
                }

                // Name, path and status 4 are set before the copy. If the copy then fails,
                // showFailure saves the task with these new values and overwrites the status with
                // 5.
                tasks.get(i).setFileName(newFileName);
                tasks.get(i).setStatus(4);
                tasks.get(i).setFilePath(fileDest.getPath());
                try {
                    copyFile(source, fileDest);
                    // The source is removed only after copyFile returns without throwing. The
                    // boolean result of delete is ignored.
                    source.delete();

                    tasks.get(i).setMimeType("application/pdf");
                    tasks.get(i).setWorkState("COMPLETED");

                    taskStore.updateTask(tasks.get(i));
                    taskStore.saveTask(tasks.get(i));

                    showSuccess(tasks.get(i), i);

                    // Only receivers holding the PRIVATE permission get the refresh request.
                    Intent intent = new Intent("com.cyvetix.imagetotext.ACTION_REFRESH_UI");
                    this.context.sendBroadcast(intent, "com.cyvetix.imagetotext.PRIVATE");
                } catch (Exception e) {
                    // Catches the IOException from copyFile along with any runtime failure in the
                    // success steps that follow.
                    showFailure(tasks.get(i), taskStore, i);
                    //Log the error in Fabric
                    Crashlytics.logException(e);
                }

            } else if (tasks.get(i).getConversionType().equals("IMAGE_TO_TEXT")) {
                // The type is rewritten to PDF2TXT, which no branch here matches, so later passes
                // leave this task alone.
                tasks.get(i).setStatus(1);
                tasks.get(i).setWorkState("RUNNING");
                tasks.get(i).setConversionType("PDF2TXT");
                taskStore.updateTask(tasks.get(i));
                taskStore.saveTask(tasks.get(i));
                taskStore.notifyTaskChanged(tasks.get(i));

                // Called once for every IMAGE_TO_TEXT task found in this pass.
                ConversionLock.releaseStorageLock();
            }
        }
    }

    /**
     * Schedules the PDF delivery job with JobScheduler.
     */
    public static void scheduleJob(Context context)
    {
        // getSystemService may return null, so the job is scheduled only when a scheduler exists.
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 4 is fixed. Scheduling again with the same id replaces the pending job rather
        // than adding a second one. The latency and deadline make it run between 0.5 and 1 second
        // after scheduling, with no network required.
        JobInfo.Builder builder = new JobInfo.Builder(4, new ComponentName(context, PDFDeliveryJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500L)
                .setOverrideDeadline(1000L);

        if (js != null) {
            js.schedule(builder.build());
        }
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream, overwriting dst if it exists. The
     * nested finally blocks close the output before the input. If opening dst throws, the input
     * stream is still closed.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Marks the task with status 5 and persists it. It then posts a red failure notification that
     * opens MainActivity with no extras, and asks the UI to refresh.
     */
    private void showFailure(ConversionTask task, TaskStore taskStore, int pos) {
        task.setStatus(5);
        taskStore.saveTask(task);
        taskStore.updateTask(task);

        // Request code 1 and FLAG_UPDATE_CURRENT mean every failure notification shares one
        // PendingIntent, apart from the success one, so a failure leaves its extra in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1, new Intent(this.context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilderFailed = new NotificationCompat.Builder(this.context, "Conversions")
                .setSmallIcon(R.drawable.notification_failed)
                .setColor(this.context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher_notification))
                .setTicker(this.context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(this.context.getString(R.string.conversion_failed_c))
                .setContentText(task.getFileName() + " " + this.context.getString(R.string.failed_to_convert))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // pos becomes the notification id through the REQUEST_CODE extra.
        broadcastNotification(pos, mBuilderFailed.build());

        //Send a UI refresh request
        Intent refreshIntent = new Intent("com.cyvetix.imagetotext.ACTION_REFRESH_UI");
        this.context.sendBroadcast(refreshIntent, "com.cyvetix.imagetotext.PRIVATE");
    }

    //Sends the failure notification as an ordered broadcast to the notification receivers
    private void broadcastNotification(int pos, Notification notification) {
        Intent failedIntent = new Intent("com.cyvetix.imagetotext.ACTION_SHOW_NOTIFICATION");
        failedIntent.putExtra("REQUEST_CODE", pos);
        failedIntent.putExtra("NOTIFICATION", notification);
        failedIntent.putExtra("intent_status", "failed");

        // The initial result code RESULT_OK is what the receivers check before posting. A receiver
        // earlier in the order that changes it stops later ones from acting.
        this.context.sendOrderedBroadcast(failedIntent, "com.cyvetix.imagetotext.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Posts a green success notification whose tap opens MainActivity with SUCCESSFUL_NOTIFICATION
     * set to true. No intent_status extra is added here.
     */
    private void showSuccess(ConversionTask task, int pos) {
        Intent redirectIntent = new Intent(this.context, MainActivity.class);
        redirectIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);

        // Request code 0 is the success notifications' own; FLAG_UPDATE_CURRENT makes the latest
        // one win.
        PendingIntent redirectPendingIntent = PendingIntent.getActivity(this.context, 0, redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilderSuccess = new NotificationCompat.Builder(this.context, "Conversions")
                .setSmallIcon(R.drawable.notification_success)
                .setColor(this.context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher_notification))
                .setTicker(this.context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(this.context.getString(R.string.conversion_complete))
                .setContentText(task.getFileName() + " " + this.context.getString(R.string.is_ready))
                .setContentIntent(redirectPendingIntent)
                .setAutoCancel(true);

        //Send the notification as an ordered broadcast to the notification receivers.
        Intent successIntent = new Intent("com.cyvetix.imagetotext.ACTION_SHOW_NOTIFICATION");
        // Same id scheme as failures, so a task index's success replaces that index's earlier
        // failure notification, and the reverse.
        successIntent.putExtra("REQUEST_CODE", pos);
        successIntent.putExtra("NOTIFICATION", mBuilderSuccess.build());

        this.context.sendOrderedBroadcast(successIntent, "com.cyvetix.imagetotext.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }
}
