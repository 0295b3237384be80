// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): a UUID-based id and token,
// generated once and kept in the app's SharedPreferences ("firebase_instance_id"), so every call returns the same pair.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The task is already complete and the id is made locally, whereas the real class gets its id
     * and token from the Firebase servers asynchronously.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No application context"));
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        String token = prefs.getString("token", null);
        if (id == null || token == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).putString("token", token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(id, token));
    }
}
