package common.conversion.core.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.Timer;
import java.util.TimerTask;

import app.core.util.download.DownloadHelper;
import app.core.util.storage.ConversionStorage;
import external.library.core.api.ServiceClient;

/**
 * The upload work ConversionService queues: each task waiting for upload is sent to the conversion
 * service (status 1), converted there (status 2) and handed on to DownloadHelper.
 * Cancelled upload or unreachable service: 8; conversion failed: 5.
 */
public class UploadWorker extends Worker {

    /** A conversion still running after this long brings up the slow-conversion notice. */
    private static final long SLOW_CONVERSION_MS = 15000L;

    /**
     * WorkManager builds this worker through this constructor, so its signature must stay as it
     * is.
     */
    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Stores are read through the application context because the worker may outlive any
        // screen.
        Context context = getApplicationContext();
        TaskStore store = new TaskStore(context);
        PurchaseStore purchases = PurchaseStore.getInstance(context);
        // A cancel stopped the run it was meant for (cancelAllWorkByTag); this run starts afresh.
        purchases.setUploadCancelled(false);
        ServiceClient client = new ServiceClient(context);

        // A stop leaves the remaining tasks pending, so the next run picks them up.
        for (ConversionTask task : store.getPendingTasks()) {
            if (isStopped()) {
                break;
            }
            upload(context, store, purchases, client, task);
        }
        // Reports success even when a task failed: each failure is recorded on its task, not on
        // the work.
        return Result.success();
    }

    private void upload(final Context context, TaskStore store, final PurchaseStore purchases, ServiceClient client,
                        ConversionTask task) {
        // A task with status 7 or 8 only loses its upload record and is never sent.
        if (task.getStatus() == 7 || task.getStatus() == 8) {
            // cancelled from the list before its turn came
            store.deleteUploadRecord(task);
            return;
        }
        // A job id of a single space counts as unset and is replaced by a generated one before
        // anything is stored.
        if (" ".equals(task.getJobId())) {
            task.setJobId(FileUtils.generateUuid());
        }
        // What goes to the service is a PDF; like PdfConverter, name the job PDF2TXT so that
        // PdfConverter does not hand it on a second time.
        if ("IMAGE_TO_TEXT".equals(task.getConversionType())) {
            task.setConversionType("PDF2TXT");
        }
        // The uri wins over the original path whenever both are set.
        String source = task.getUri() != null ? task.getUri() : task.getOriginalFilePath();
        // A retry copies the task without its uri: keep the source where the copy finds it.
        if (task.getOriginalFilePath() == null) {
            task.setOriginalFilePath(source);
        }
        String converter = task.getConverter() != null ? task.getConverter() : task.getConversionType();

        // Status 1 is stored before the upload starts, so the list shows the task as uploading
        // while bytes go out.
        task.setStatus(1);
        task.setWorkState("RUNNING");
        store.updateTask(task);
        final String jobId = task.getJobId();
        ConversionService.broadcast(context, "ACTION_UPLOAD_PROGRESS_INIT", "progress_job_id", jobId, "progress_status", "0");

        String fileId = null;
        IOException failure = null;
        try {
            InputStream in = ConversionStorage.openInput(context, source);
            try {
                // The size may be -1 when it is not known (see sizeOf).
                fileId = client.upload(in, sizeOf(task, source), new ServiceClient.Progress() {
                    private int last = -1;

                    @Override
                    public boolean onProgress(int percent) {
                        // Returning false asks the client to stop sending. A stop or a cancel is
                        // checked on every progress step, not only between tasks.
                        if (isStopped() || purchases.isUploadCancelled()) {
                            return false;
                        }
                        // Broadcasts only when the percentage changes, so repeated callbacks at
                        // the same value send nothing.
                        if (percent != last) {
                            last = percent;
                            ConversionService.broadcast(context, "ACTION_UPLOAD_PROGRESS", "progress_job_id", jobId,
                                    "progress_status", String.valueOf(percent));
                        }
                        return true;
                    }
                });
            } finally {
                // The input is closed whether the upload returns or throws.
                in.close();
            }
        } catch (IOException e) {
            failure = e;
        }

        // This comes before the plain failure check, so an upload broken by a stop or a cancel
        // ends as status 8 with no failure message.
        if (failure instanceof InterruptedIOException || isStopped() || purchases.isUploadCancelled()) {
            task.setStatus(8);
            store.deleteUploadRecord(task);
            store.updateTask(task);
            ConversionService.broadcast(context, "ACTION_REFRESH_UI");
            return;
        }
        if (failure != null) {
            store.deleteUploadRecord(task);
            ConversionService.fail(context, store, task, 8, failure, R.string.upload_failed);
            return;
        }

        // The upload record is removed before status 2 is stored, so the task cannot count as both
        // uploading and converting.
        task.setServerFileId(fileId);
        store.deleteUploadRecord(task);
        task.setStatus(2);
        store.updateTask(task);
        ConversionService.broadcast(context, "ACTION_REFRESH_UI");

        // A daemon timer does not keep the process alive, and it fires only if convert is still
        // running after SLOW_CONVERSION_MS.
        Timer slowNotice = new Timer(true);
        slowNotice.schedule(new TimerTask() {
            @Override
            public void run() {
                ConversionService.broadcast(context, "ACTION_REFRESH_UI", "intent_status", "slow_conversion_start");
            }
        }, SLOW_CONVERSION_MS);
        try {
            client.convert(fileId, converter);
        } catch (IOException e) {
            failure = e;
        } finally {
            // Cancelled in every outcome, so a quick conversion never shows the slow notice.
            slowNotice.cancel();
        }

        if (task.getStatus() == 7) {
            // the user cancelled the conversion meanwhile
            return;
        }
        if (failure != null) {
            // an unreachable service is an upload failure, which the list offers to retry
            ConversionService.fail(context, store, task, failure instanceof ConnectException ? 8 : 5, failure,
                    R.string.conversion_failed_c);
            return;
        }

        // The service holds the file now; a PDF staged in the cache is no longer needed.
        File local = ConversionStorage.localFile(source);
        // The separator is appended so that a sibling folder sharing the prefix does not match:
        // with cache at /data/x/cache, /data/x/cache2/a.pdf is kept.
        if (local != null && local.getPath().startsWith(context.getCacheDir().getPath() + File.separator)) {
            local.delete();
        }
        // The download record is written before the download starts, so DownloadHelper finds this
        // task.
        store.insertDownloadRecord(task);
        new DownloadHelper(context).startDownload();
    }

    /**
     * Size for the upload: the local file's length when the source is a local file, otherwise the
     * task's stored size. A null or non-numeric stored size gives -1, since Long.parseLong throws
     * NumberFormatException for both.
     */
    private static long sizeOf(ConversionTask task, String source) {
        File local = ConversionStorage.localFile(source);
        if (local != null) {
            return local.length();
        }
        try {
            return Long.parseLong(task.getFileSize());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
