package app.core.util.download;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Starts the download work (DownloadWorker), which fetches every converted file waiting for
 * download into the app's folder of converted files.
 */
public class DownloadHelper {

    /** WorkManager tag (and unique-work name) of the download work; the cancel menu cancels by it. */
    public static final String TAG = "download_worker";

    private final Context context;

    public DownloadHelper(Context context) {
        // Keeps the application context, so the helper holds no activity alive while work is
        // queued.
        this.context = context.getApplicationContext();
    }

    /** Queues one run of the download work, after any run already queued. */
    public void startDownload() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag(TAG).build();
        // APPEND_OR_REPLACE chains this run after a queued one; if that run failed or was
        // cancelled, the chain is replaced rather than failing too.
        WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }
}
