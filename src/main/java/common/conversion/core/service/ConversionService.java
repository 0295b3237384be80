package common.conversion.core.service;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Starts the upload work (UploadWorker) and holds the broadcast and status helpers that the upload
 * and download workers share.
 */
public final class ConversionService {

    /** WorkManager tag (and unique-work name) of the upload work; the cancel menu cancels by it. */
    public static final String TAG = "upload_worker";

    private static final String ACTION_PREFIX = "com.cyvetix.imagetotext.";
    private static final String PERMISSION = "com.cyvetix.imagetotext.PRIVATE";

    private ConversionService() {
    }

    /**
     * Queues one run of the upload work, after any run already queued, so tasks added while a run
     * goes on are taken by the next one.
     */
    public static void start() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class).addTag(TAG).build();
        // APPEND_OR_REPLACE: a queued run waits for the current one, and a failed or cancelled
        // chain is replaced instead of passing its failure to the new run.
        WorkManager.getInstance().enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /** Sends com.cyvetix.imagetotext.&lt;action&gt; with the PRIVATE permission; extras are name, value pairs. */
    public static void broadcast(Context context, String action, String... extras) {
        Intent intent = new Intent(ACTION_PREFIX + action);
        // A trailing name that has no value is ignored.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Only receivers that hold the PRIVATE permission get it.
        context.sendBroadcast(intent, PERMISSION);
    }

    /**
     * Hands a notification to the notification receivers as an ordered broadcast (they post it
     * while the result is still RESULT_OK), with the task's request code.
     */
    public static void sendNotification(Context context, String action, ConversionTask task, Notification notification,
                              String intentStatus) {
        Intent intent = new Intent(ACTION_PREFIX + action);
        // The same job id always gives the same code; different ids can still share a hash.
        intent.putExtra("REQUEST_CODE", String.valueOf(task.getJobId()).hashCode());
        intent.putExtra("NOTIFICATION", notification);
        if (intentStatus != null) {
            intent.putExtra("intent_status", intentStatus);
        }
        // Starts with RESULT_OK, so a receiver that changes the result keeps later receivers from
        // posting.
        context.sendOrderedBroadcast(intent, PERMISSION, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Gives the task a failure status and tells the user: an unreachable service as a network
     * notification, anything else as a failure notification titled titleRes.
     */
    public static void fail(Context context, TaskStore store, ConversionTask task, int status, IOException cause,
                            int titleRes) {
        Log.w(TAG, "conversion of " + task.getFileName() + " ended with status " + status, cause);
        task.setStatus(status);
        // Stored before anyone is notified, so receivers and the refreshed UI see the new status.
        store.updateTask(task);
        // Only ConnectException counts as a network problem; other IOExceptions, such as
        // UnknownHostException, get the failure notification.
        if (cause instanceof ConnectException) {
            store.setWaitingForNetwork(true);
            sendNotification(context, "ACTION_SHOW_NETWORK_NOTIFICATION", task, FileUtils.buildFailureNotification(context,
                    task.getFileName(), context.getString(R.string.no_connection)), "failed");
        } else {
            sendNotification(context, "ACTION_SHOW_NOTIFICATION", task, FileUtils.buildFailureNotification(context,
                    task.getFileName(), context.getString(titleRes)), "failed");
        }
        // Sent last, after the status has been stored.
        broadcast(context, "ACTION_REFRESH_UI");
    }
}
