/*
 * Stand-in for Firebase's instance id service (firebase-iid is served by no registry here).
 * The host starts it with com.google.firebase.INSTANCE_ID_EVENT when the push token is refreshed,
 * and it calls onTokenRefresh(), which the app overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // attach has no library counterpart; it lets the stub's token persist.
        FirebaseInstanceId.attach(this);
        if (intent != null && INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
