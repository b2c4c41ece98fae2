/*
 * Registers a new member. The click handler reads seven trimmed text fields plus the stored device
 * token, and sign_up posts them as form fields to Constants.NEW_LOANEE_URL. A reply body of "1"
 * shows an OTP notice and opens Login three seconds later, and any other reply says the account
 * already exists. A failed request shows a toast with whatever body the server returned.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class Sign_Up extends AppCompatActivity {

    Button signup;
    /**
     * Progress dialog shared by the request and both callbacks, which dismiss it before showing
     * any result.
     */
    ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign__up);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        signup=findViewById(R.id.editTextRegister);
        final EditText id =findViewById(R.id.edt_id);
        final EditText phone =findViewById(R.id.edt_phone);
        final EditText name =findViewById(R.id.edt_name);
        final EditText company=findViewById(R.id.edt_company);
        final EditText email =findViewById(R.id.edt_emaill);
        final EditText no =findViewById(R.id.edt_staff_no);
        final EditText dob =findViewById(R.id.edt_dob);

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are only trimmed; no field is checked for being empty before it is sent.
                String id_=id.getText().toString().trim();
                String phone_=phone.getText().toString().trim();
                String name_=name.getText().toString().trim();
                String company_=company.getText().toString().trim();
                String email_=email.getText().toString().trim();
                String no_=no.getText().toString().trim();
                String dob_=dob.getText().toString().trim();

                // Null if no device token has been saved yet.
                String fcm_=SharedPrefManager.getInstance(getApplicationContext()).getDeviceToken();

                sign_up(v,id_,phone_,name_,company_,email_,no_,dob_,fcm_);
            }
        });
    }
    private void sign_up(View v, String id_, String phone_, String name_, String company_, String email_, String no_, String dob_, String fcm_) {

        // fixNoHttpResponseException is off, with port 443 for both HTTP and HTTPS.
        AsyncHttpClient client=new AsyncHttpClient(false,443,443);
        RequestParams params=new RequestParams();
        params.put("id",id_);
        params.put("phone",phone_);
        params.put("name",name_);
        params.put("company",company_);
        params.put("email",email_);
        params.put("no",no_);
        params.put("dob",dob_);
        params.put("fcm",fcm_);
        // Shown on the clicked view's context, which here is this activity.
        dialog = ProgressDialog.show(v.getContext(),  "Please Wait", "Processing ...");
        client.post(Constants.NEW_LOANEE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response="";

                dialog.dismiss();

                try {
                    // UTF-8 is a charset every Java platform must support, so the catch below is
                    // there only for the checked exception this constructor declares.
                    response=new String(responseBody,"UTF-8");

                    // Trimmed and compared ignoring case, so a "1" with surrounding whitespace or
                    // a trailing newline still counts as success.
                    if(response.trim().equalsIgnoreCase("1"))
                    {
                        show_dialog("Lendwise","A OTP has been sent via SMS. Use it to login to your account.");
                        // Login opens after 3000 ms whether or not the alert was closed, and this
                        // activity stays in the back stack.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                log_in();
                            }
                        },3000);
                    }
                    else
                    {
                        show_dialog("Lendwise","Your account already exists. Contact Lendwise!");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                dialog.dismiss();
                String response="";
                try {
                    // responseBody can be null on failure, for example when no connection was
                    // made; the toast then shows only the prefix.
                    if(responseBody!=null)
                    {
                        response=new String(responseBody,"UTF-8");
                    }
                    Toast.makeText(Sign_Up.this,"Connection failed! "+response, Toast.LENGTH_LONG).show();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        });

    }
    private void show_dialog(String title,String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }
    private void log_in() {
        // Started without the login or staff_no extras and without flags.
        Intent i=new Intent(getApplicationContext(), Login.class);
        startActivity(i);
    }
}
