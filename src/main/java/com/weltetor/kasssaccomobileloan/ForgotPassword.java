/*
 * Screen that either requests a password reset or activates an account, depending on the mode
 * extra it is started with. onCreate reads the mode, labels the screen for it and wires the
 * button. The click handler checks the two fields, posts them with device identifiers and a token
 * to the reset or sign-up endpoint, and maps the server's one-character reply to a message. Most
 * replies then return the user to Login after a short delay, while an unrecognised reply leaves
 * them here.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class ForgotPassword extends AppCompatActivity {
    /**
     * Progress dialog shown during the request; it is reassigned on every click and dismissed in
     * both response callbacks.
     */
    ProgressDialog dialog;
    /**
     * Set from the intent in onCreate. Only a case-insensitive match of forgot selects reset
     * behaviour; any other value means activation.
     */
    String mode = "";

    Button signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Precondition: the launching intent must carry a mode string extra, because it is used
        // directly below.
        mode = getIntent().getExtras().getString("mode");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        TextView tv_password = findViewById(R.id.tv_password);

        signup = findViewById(R.id.editTextRegister);


        final EditText id = findViewById(R.id.edt_id);

        final EditText phone = findViewById(R.id.edt_phone);

        // The same forgot test is repeated when the URL is chosen, so both places must change
        // together if the mode values change.
        if(mode.equalsIgnoreCase("forgot")){
            actionBar.setTitle(R.string.title_activity_forgot_password);
            tv_password.setText("Reset Password");
            signup.setText("REQUEST A NEW PASSWORD");
        }
        else{
            actionBar.setTitle(R.string.title_activity_activate_account);
            tv_password.setText("Activate Account");
            signup.setText("ACTIVATE YOUR ACCOUNT");
        }


        signup.setOnClickListener(view -> {

            String id_ = id.getText().toString().trim();
            String phone_ = phone.getText().toString().trim();

            // Both fields need at least two characters after trimming. A one-character ID or phone
            // number is rejected with a dialog, and no request is sent.
            if (id_.length() < 2) {
                show_dialog("MICROLEND", "LOGIN ID REQUIRED!");
            } else if (phone_.length() < 2) {
                show_dialog("MICROLEND", "PHONE REQUIRED!");

            } else {

                // The arguments are the fixNoHttpResponseException flag, then the HTTP and HTTPS
                // ports, which are both 443 here.
                AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
                RequestParams params = new RequestParams();
                params.put("id", id_);
                params.put("phone", phone_);
                params.put("mode", mode);
                // The same device identifier is sent under both imea and device.
                params.put("imea", Utils.deviceId(getApplicationContext()));
                params.put("device", Utils.deviceId(getApplicationContext()));
                params.put("token", JwtHelper.createJWTToken());

                dialog = ProgressDialog.show(view.getContext(), "Please Wait", "Processing ...");

                // Defaults to the sign-up endpoint for activation and is swapped for the reset
                // endpoint only in forgot mode.
                String url = Constants.SIGNUP_URL;

                if(mode.equalsIgnoreCase("forgot")){
                    url = Constants.FORGOT_PASSWORD_URL;
                }


                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {

                        dialog.dismiss();


                        try {
                            // The body is decoded as UTF-8 and compared after trimming, so a reply
                            // of 1 followed by a newline still matches.
                            String response = new String(bytes, "UTF-8");
                            Log.e(Constants.TAG, response);

                            // Reply codes are 1 for OTP sent, 0 and 2 for no approved loan limit,
                            // 3 for already active and 4 for not yet activated. All five go to
                            // Login after 3000 ms; any other body shows the account-missing
                            // message and stays on this screen.
                            if (response.trim().equalsIgnoreCase("1")) {
                                show_dialog("MICROLEND", "A one time password(OTP) has been sent via SMS. Use it to login to your account.");

                                // A Handler built without a Looper binds to the current thread's
                                // Looper. The delay gives the user time to read the dialog before
                                // Login opens.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        log_in();
                                    }
                                }, 3000);

                            } else if (response.trim().equalsIgnoreCase("2")) {
                                show_dialog("MICROLEND", "You don't have an approved loan limit. Contact MICROLEND.");

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        log_in();
                                    }
                                }, 3000);
                            } else if (response.trim().equalsIgnoreCase("0")) {
                                show_dialog("MICROLEND", "You don't have an approved loan limit. Contact MICROLEND.");

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        log_in();
                                    }
                                }, 3000);
                            } else if (response.trim().equalsIgnoreCase("3")) {
                                show_dialog("MICROLEND", "Your account is already active. Login or change password.");

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        log_in();
                                    }
                                }, 3000);
                            } else if (response.trim().equalsIgnoreCase("4")) {
                                show_dialog("MICROLEND", "Your account has not been activated.Use the SIGN UP option to activate it.");

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        log_in();
                                    }
                                }, 3000);
                            } else {
                                show_dialog("MICROLEND", "Your account does not exist. Contact MICROLEND!");
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }

                    // Reached on connection errors and on error status codes alike. The progress
                    // dialog is dismissed so the screen can be used again and the user can retry.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        dialog.dismiss();
                        Toast.makeText(ForgotPassword.this, "Connection failed! ", Toast.LENGTH_LONG).show();
                    }
                });

            }

        });

    }

    /**
     * pulls android_id from android
     *
     * @return String unique_id
     */
    public String unique_id() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @param title of alert dialog
     * @param msg   for alert dialog
     */
    private void show_dialog(String title, String msg) {
        // The neutral Ok button has an empty listener, so clicking it just dismisses the alert, as
        // does Back, since the dialog is cancelable.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForgotPassword.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.setNeutralButton("Ok", (dialogInterface, i) -> {

        });

        alertDialog.show();
    }


    private void log_in() {

        // This activity is not finished, so it stays beneath Login on the back stack.
        Intent i = new Intent(this.getApplicationContext(), Login.class);
        this.startActivity(i);
    }
}
