/*
 * Posts the Notification carried in a broadcast under the id in its REQUEST_CODE extra. It does
 * this only while the ordered broadcast's result code is still RESULT_OK, and it creates no
 * notification channel itself.
 */
package com.cyvetix.imagetotext.receivers;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NetworkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Only act on broadcasts whose result is still RESULT_OK.
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        // A missing id falls back to 0, which is also the id used for the task at index 0.
        int id = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = intent.getParcelableExtra("NOTIFICATION");

        // Broadcasts without a notification are ignored.
        if (notification != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(id, notification);
        }
    }
}
