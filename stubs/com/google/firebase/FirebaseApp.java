// Stand-in for Firebase's app holder (com.google.firebase.FirebaseApp): only keeps the application Context,
// handed over by the stand-in FirebaseInitProvider, for the no-arg getInstance() methods of the other stand-ins.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static volatile Context applicationContext;

    private FirebaseApp() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    // Falls back to the process's Application when the provider has not run yet.
    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                context = null;
            }
        }
        return context;
    }
}
