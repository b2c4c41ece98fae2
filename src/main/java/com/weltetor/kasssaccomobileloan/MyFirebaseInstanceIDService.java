/*
 * The FCM token is saved in SharedPrefManager's device token slot, the same one Login fills with
 * the device ID, so the last writer decides what Login sends as imea. The upload pairs the token
 * with the stored login ID, the current device ID and a new JWT.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weltetor.kasssaccomobileloan.utils.JwtHelper;

import cz.msebera.android.httpclient.Header;

/**
 * On a token refresh, stores the new FCM token, announces it with a local broadcast and sends it
 * to the server for the stored login ID.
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
        // Reads the current token straight from FirebaseInstanceId without storing or sending it.
        return FirebaseInstanceId.getInstance().getToken();
    }

    private void storeToken(String token)
    {
        //save the token in sharedprefs
        SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken( token);

        // The broadcast uses the action "KASSSACCO" and carries no extras; the token itself is
        // only in SharedPrefManager.
        Intent registrationComplete = new Intent("KASSSACCO");
        //broadcast token
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    private void sendRegistrationToServer(String token)
    {
        AsyncHttpClient client = new AsyncHttpClient(443, 443);
        RequestParams params = new RequestParams();
        params.put("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        params.put("fcm", token);
        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());

        // The reply is ignored, as Home ignores it.
        client.post(Constants.SET_FCM_TOKEN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
