/*
 * Stand-in for Firebase's instance id (firebase-iid is served by no registry here). It makes one
 * random push token per install and keeps it in private preferences once the service stand-in has
 * handed it a context; without one it keeps the token for the life of the process.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static Context context;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    static synchronized void attach(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Unlike Firebase, whose token is issued by its servers, this stub makes a random UUID locally
     * and never refreshes it.
     */
    public synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
            token = prefs == null ? null : prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("token", token).apply();
                }
            }
        }
        return token;
    }
}
