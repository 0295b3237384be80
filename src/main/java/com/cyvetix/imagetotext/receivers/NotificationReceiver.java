/*
 * Posts the Notification carried in a broadcast under the id in REQUEST_CODE, provided the ordered
 * broadcast's result code is still RESULT_OK. On Android O and later it first registers the
 * high-importance "Conversions" channel that PdfConverter's builders name. Without that channel,
 * their notifications would not be shown on those versions. Every exception is caught and sent to
 * Crashlytics, so a bad broadcast never crashes the receiver.
 */
package com.cyvetix.imagetotext.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //Only act on broadcasts whose result is still RESULT_OK.
            if (getResultCode() != Activity.RESULT_OK) {
                return;
            }

            // Defaults to 0 when the extra is missing.
            int id = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");

            if (notification != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                //Check version because NotificationChannel is only available in Oreo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The id "Conversions" must match the channel id given to
                    // NotificationCompat.Builder in PdfConverter. Creating a channel that already
                    // exists does not change its importance.
                    NotificationChannel channel = new NotificationChannel(
                            "Conversions",
                            "Conversions",
                            NotificationManager.IMPORTANCE_HIGH);
                    //Setup the notification
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                //Actually set the notification
                if (notificationManager != null) {
                    notificationManager.notify(id, notification);
                }
            }
        } catch (Exception e) {
            //Log the error in Fabric
            Crashlytics.logException(e);
        }
    }
}
