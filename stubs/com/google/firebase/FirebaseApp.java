// Stand-in for Firebase's app holder (com.google.firebase.FirebaseApp): only keeps the application Context,
// handed over by initializeApp at the app's start, for the no-arg getInstance() methods of the other stand-ins.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static volatile Context applicationContext;

    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
