/*
 * Drains TaskStore's download records one at a time on a WorkManager thread. doWork walks the
 * records and hands each to download, which names a destination in ConversionStorage's output
 * folder and streams the result while broadcasting percent changes. It then settles the task as
 * ready, cancelled or failed. The worker's own stop flag and PurchaseStore's shared
 * download-cancelled flag are both polled during the transfer, so a cancel from the UI reaches a
 * file mid-download.
 */
package app.core.util.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.util.storage.ConversionStorage;
import common.conversion.core.service.ConversionService;
import external.library.core.api.ServiceClient;

/**
 * The download work DownloadHelper queues: each download record's result is fetched from the
 * conversion service (status 3) into ConversionStorage's folder and ends Ready (status 4) with a
 * success notification; cancelled or failed downloads end at 9.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        TaskStore store = new TaskStore(context);
        PurchaseStore purchases = PurchaseStore.getInstance(context);
        // A cancel stopped the run it was meant for (cancelAllWorkByTag); this run starts afresh.
        purchases.setDownloadCancelled(false);
        ServiceClient client = new ServiceClient(context);

        // Records are read once, at the start of the run; a stop between files ends the loop and
        // leaves the remaining records in the store.
        for (ConversionTask task : store.getDownloadRecords()) {
            if (isStopped()) {
                break;
            }
            if (task.getStatus() == 7 || task.getStatus() == 9) {
                // cancelled from the list before its turn came
                store.deleteDownloadRecord(task);
                continue;
            }
            download(context, store, purchases, client, task);
        }
        // Each file's failure is settled inside download, so the work reports success even when
        // files failed, and WorkManager does not retry it.
        return Result.success();
    }

    private void download(final Context context, TaskStore store, final PurchaseStore purchases, ServiceClient client,
                          ConversionTask task) {
        // Status 3 is stored and broadcast before any network call, and progress for this job id
        // starts at 0.
        task.setStatus(3);
        store.updateTask(task);
        ConversionService.broadcast(context, "ACTION_REFRESH_UI");
        final String jobId = task.getJobId();
        ConversionService.broadcast(context, "ACTION_DOWNLOAD_PROGRESS", "progress_job_id", jobId,
                "progress_status_download", "0");

        File dest = null;
        IOException failure = null;
        try {
            String resultName = client.result(task.getServerFileId()).getName();
            String extension = resultName.substring(resultName.lastIndexOf('.'));
            // PDF2JPEG gives one page as a .jpg and several as a .zip of pages.
            if (".zip".equals(extension) && "PDF2JPEG".equals(task.getConversionType())) {
                // The "ZIP" ending of the saved type makes ConversionStorage map it to ".zip"
                // rather than ".jpg".
                task.setConversionType("PDF2JPG2ZIP");
            }
            String name = FileUtils.generateUniqueFileName(baseName(task) + extension, task, context);
            File dir = ConversionStorage.getOutputDirectory(context);
            // Throwing here sends a missing name or folder down the same failure path as a network
            // error.
            if (name == null || dir == null) {
                throw new IOException(context.getString(R.string.storage_not_available));
            }
            dest = new File(dir, name);
            client.download(task.getServerFileId(), dest, new ServiceClient.Progress() {
                // Starting at -1 makes the first reported percent, even 0, get broadcast; after
                // that only changes are, e.g. 5, 5, 6 sends 5 and 6.
                private int last = -1;

                @Override
                public boolean onProgress(int percent) {
                    // Returning false asks the client to stop; both flags are checked on every
                    // progress call.
                    if (isStopped() || purchases.isDownloadCancelled()) {
                        return false;
                    }
                    if (percent != last) {
                        last = percent;
                        ConversionService.broadcast(context, "ACTION_DOWNLOAD_PROGRESS", "progress_job_id", jobId,
                                "progress_status_download", String.valueOf(percent));
                    }
                    return true;
                }
            });
        } catch (IOException e) {
            failure = e;
        }

        // An interrupted transfer, a stopped worker and a set cancel flag all count as a cancel,
        // so a cancel landing just after the transfer still discards the file.
        if (failure instanceof InterruptedIOException || isStopped() || purchases.isDownloadCancelled()) {
            // dest is set only once a name and folder were found, so this deletes a partly written
            // file when there is one.
            if (dest != null) {
                dest.delete();
            }
            task.setStatus(9);
            store.deleteDownloadRecord(task);
            store.updateTask(task);
            ConversionService.broadcast(context, "ACTION_REFRESH_UI");
            return;
        }
        // Any other IOException, including the storage one above, ends through
        // ConversionService.fail with status 9 and the download_failed_c message.
        if (failure != null) {
            store.deleteDownloadRecord(task);
            ConversionService.fail(context, store, task, 9, failure, R.string.download_failed_c);
            return;
        }

        // The path must be set before getMimeType, which takes the extension from the task's file
        // path before falling back to the conversion type.
        task.setFileName(dest.getName());
        task.setFilePath(dest.getPath());
        task.setFileSize(String.valueOf(dest.length()));
        task.setMimeType(ConversionStorage.getMimeType(task));
        task.setStatus(4);
        task.setWorkState("COMPLETED");
        // The record is deleted on every ending, so no later run fetches this task again.
        store.deleteDownloadRecord(task);
        store.updateTask(task);
        ConversionService.broadcast(context, "ACTION_REFRESH_UI");
        ConversionService.sendNotification(context, "ACTION_SHOW_NOTIFICATION", task, readyNotification(context, task), null);
    }

    /** The source's name without its extension; a name without one is replaced by a dated name. */
    private static String baseName(ConversionTask task) {
        String name = task.getFileName();
        // A dot at index 0 counts as no extension, so ".scan" gets a dated name, while "a.b.png"
        // keeps "a.b".
        if (name != null && name.lastIndexOf('.') > 0) {
            return name.substring(0, name.lastIndexOf('.'));
        }
        return "DOC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /** The same "is ready" notification PdfConverter shows; tapping it opens MainActivity. */
    private static Notification readyNotification(Context context, ConversionTask task) {
        Intent redirectIntent = new Intent(context, MainActivity.class);
        redirectIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes ready notifications share one
        // PendingIntent whose extras are refreshed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.notification_success)
                .setColor(context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_notification))
                .setTicker(context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_complete))
                .setContentText(task.getFileName() + " " + context.getString(R.string.is_ready))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
