package com.weltetor.kasssaccomobileloan;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * On a token refresh, stores the new FCM token and announces it with a local broadcast.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    public MyFirebaseInstanceIDService(){}

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onTokenRefresh(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        storeToken(refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    public String getToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    private void storeToken(String token)
    {
        //save the token in sharedprefs
        SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken( token);

        // The broadcast carries no extras. The token is only in SharedPrefManager.
        Intent registrationComplete = new Intent("KASSSACCO");
        //broadcast token
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    private void sendRegistrationToServer(String token)
    {
    }
}
