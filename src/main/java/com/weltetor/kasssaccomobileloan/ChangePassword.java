/*
 * Lets the user change their password. onCreate prefills the login ID and phone from
 * SharedPrefManager. The click handler requires every one of five trimmed fields to hold at least
 * two characters and reports the first that does not in an alert. When all fields pass,
 * change_password posts the five values and maps the server's short reply to an alert; a "1" reply
 * also opens the login screen. A progress dialog covers the wait and is dismissed in both
 * callbacks.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class ChangePassword extends AppCompatActivity {
    Button signup;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // This assumes the theme supplies an action bar, because getSupportActionBar returns null
        // otherwise.
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        signup = findViewById(R.id.editTextRegister);
        final EditText id = findViewById(R.id.edt_id);
        final EditText phone = findViewById(R.id.edt_phone);
        final EditText password = findViewById(R.id.edt_password);
        final EditText new_password = findViewById(R.id.edt_new_password);
        final EditText verify_password = findViewById(R.id.edt_verify_password);

        // The stored values are only defaults; the user can edit them before sending.
        id.setText(SharedPrefManager.getInstance(getApplicationContext()).getStaffID());
        phone.setText(SharedPrefManager.getInstance(getApplicationContext()).getTelephone());

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id_ = id.getText().toString().trim();
                String phone_ = phone.getText().toString().trim();
                String password_ = password.getText().toString().trim();
                String new_password_ = new_password.getText().toString().trim();
                String verify_password_ = verify_password.getText().toString().trim();

                // A length below 2 rejects empty and one-character input, so "7" fails and "77"
                // passes. The checks run top to bottom, so only the first failing field is
                // reported.
                if (id_.length() < 2) {
                    show_dialog("NORTHWIND", "LOGIN ID REQUIRED!");
                } else if (phone_.length() < 2) {
                    show_dialog("NORTHWIND", "PHONE REQUIRED!");
                } else if (password_.length() < 2) {
                    show_dialog("NORTHWIND", "PASSWORD REQUIRED!");
                } else if (new_password_.length() < 2) {
                    show_dialog("NORTHWIND", "NEW PASSWORD REQUIRED!");
                } else if (verify_password_.length() < 2) {
                    show_dialog("NORTHWIND", "VERIFY PASSWORD REQUIRED!");
                } else {
                    // Trimmed values are passed, so spaces around a password are never sent.
                    change_password(view, id_, phone_, password_, new_password_, verify_password_);
                }
            }
        });

    }

    /**
     * Builds a cancelable alert with one Ok button. Its listener is empty, and a neutral-button
     * tap dismisses the dialog by default.
     */
    private void show_dialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }

    private void change_password(View v, String id, String phone, String password, String new_password, String verify_password) {
        // The false flag keeps the default SSL socket factory. Both the http and the https port
        // are set to 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("phone", phone);
        params.put("password", password);
        params.put("new_password", new_password);
        params.put("verify_password", verify_password);

        dialog = ProgressDialog.show(v.getContext(), "Please Wait", "Processing ...");

        client.post(Constants.CHANGE_PASSWORD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed first, so it closes whichever reply branch follows.
                dialog.dismiss();
                try {
                    String response = new String(responseBody, "UTF-8");
                    response = response.trim();
                    // Replies are compared after trimming: "0" means no account, "2" means the new
                    // and verify values differ, "9" means a wrong old password and "1" means
                    // success. Any other reply shows no alert.
                    if (response.trim().equalsIgnoreCase("0")) {
                        show_dialog("NORTHWIND", "Your account does not exist. Contact NORTHWIND!");
                    } else if (response.trim().equalsIgnoreCase("2")) {
                        show_dialog("NORTHWIND", "Your new password is not the same as the verify password!");
                    } else if (response.trim().equalsIgnoreCase("9")) {
                        show_dialog("NORTHWIND", "Your old password is incorrect!");
                    } else if (response.trim().equalsIgnoreCase("1")) {
                        show_dialog("NORTHWIND", "Your password has been changed.");
                        // Starts Login on top of this screen without finishing it, so the alert
                        // just shown is covered by the new screen.
                        log_in();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.dismiss();
                try {
                    // No body arrives when the connection itself failed
                    String response = responseBody == null ? "" : new String(responseBody, "UTF-8");
                    // The body, if any, is appended to the toast, so server error text can appear.
                    // With no body, only the fixed text remains.
                    Toast.makeText(ChangePassword.this, "Connection failed! " + response, Toast.LENGTH_LONG).show();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Starts the login screen with an intent that carries no extras.
     */
    private void log_in() {
        Intent i = new Intent(getApplicationContext(), Login.class);
        startActivity(i);
    }

}
