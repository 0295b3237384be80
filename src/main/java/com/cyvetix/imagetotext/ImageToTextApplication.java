package com.cyvetix.imagetotext;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

/**
 * Starts Firebase and WorkManager (which runs the upload and download work) when the app starts:
 * library manifests are not merged into this app, so no start-up provider of a library does it.
 */
public class ImageToTextApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before anything else in the process can use Firebase.
        FirebaseApp.initializeApp(this);
        // once per process (a test host may create the application again in the same process)
        if (!WorkManager.isInitialized()) {
            // Must run before any WorkManager.getInstance call, such as DownloadHelper's; without
            // it getInstance throws.
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }
}
