/*
 * Login screen that first asks the server whether this device is registered. Depending on the
 * one-character status in the reply, it then reveals the password login, a sign-up button or the
 * password change screen. onCreate hides every input, checks SMS permissions and connectivity,
 * reads a device ID and calls check_registration_status. The login button posts credentials
 * through login, whose reply is either an error code shown in a dialog or JSON handed to
 * extract_json. extract_json copies the account values into this activity's fields and into
 * SharedPrefManager, then opens ChangePassword or Home. The dialog field holds the progress dialog
 * of whichever request is in flight, and that request's handlers dismiss it.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    Button login, signup;
    EditText username, password;
    /**
     * Replaced by each call to check_registration_status and login, and dismissed by whichever
     * handler of that request runs.
     */
    ProgressDialog dialog;
    TextView forgot_password;
    /**
     * IMEI is the device ID sent as imea to the registration check; the other values are filled
     * from the login reply in extract_json before being saved to SharedPrefManager.
     */
    String  IMEI,sname, bal = "", rdate = "", ldetails = "", sid= "", status_, id_no_,tel,q_amount = "",m_amount = "", company = "";
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The permission explanation is shown before the views are set up; the registration check
        // further down runs whether or not the permissions are granted.
        if (!hasReadSmsPermission()) {
            showRequestPermissionsInfoAlertDialog();
        }

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.login);
        login = findViewById(R.id.btn_login);
        signup = findViewById(R.id.btn_signup);
        forgot_password = findViewById(R.id.forgotPasswordTv);
        username = findViewById(R.id.edt_login);
        password = findViewById(R.id.edt_password);
        SharedPrefManager.getInstance(this).getDeviceToken();
        // The stored staff ID only pre-fills the hidden username field; a null result is turned
        // into an empty string first.
        String id_no = SharedPrefManager.getInstance(this).getStaffID();
        if(id_no == null){ id_no = ""; }
        // all inputs stay hidden until the registration status is known
        username.setEnabled(false); username.setText(id_no); username.setVisibility(View.GONE); password.setEnabled(false); password.setVisibility(View.GONE); login.setEnabled(false); login.setVisibility(View.GONE);  forgot_password.setEnabled(false);forgot_password.setVisibility(View.GONE); signup.setEnabled(false); signup.setVisibility(View.GONE);

        // Without a connection no registration check is made, so every control stays hidden and
        // the screen shows only the dialog.
        if(!CommonUtilities.isConnectingToInternet(this)){
            show_dialog("KASSSACCO", "You are not connected to the internet!1");
            login.setEnabled(false); }
        else{
            IMEI = get_imea();
            // Saved as the device token, which the login button reads back as imea;
            // MyFirebaseInstanceIDService writes the FCM token into the same slot, so whichever
            // ran last is what login sends.
            SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken(IMEI);
            // A device ID of three characters or fewer skips the check, leaving all controls
            // hidden.
            if(IMEI.length() > 3){
                check_registration_status();
            }
        }


        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd = password.getText().toString().trim();
                String uname = username.getText().toString().trim();

                // An empty or one-character login ID falls back to the device ID, so the
                // missing-ID dialog appears only when that is also shorter than two characters.
                if(uname.length() < 2)
                {
                    uname = get_imea();
                }

                if(uname.length()<2)
                {
                    show_dialog("KASSSACCO","LOGIN ID REQUIRED!");
                }
                else if(passwd.length()<2){
                    show_dialog("KASSSACCO","PASSWORD REQUIRED!");
                }
                else{
                    // The telephone is the one saved from the registration reply, and imea is the
                    // stored device token rather than the ID read a moment ago.
                    String telephone = SharedPrefManager.getInstance(getApplicationContext()).getTelephone();
                    String imea = SharedPrefManager.getInstance(getApplicationContext()).getDeviceToken();
                    login(v,uname,passwd,telephone,imea);
                }
            }
        });
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-up and forgot-password buttons open the same ForgotPassword screen and
                // differ only in the mode extra.
                Intent i = new Intent(getApplicationContext(),ForgotPassword.class); i.putExtra("mode", "signup"); startActivity(i);
            }
        });
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),ForgotPassword.class); i.putExtra("mode", "forgot"); startActivity(i);
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs only when exactly one result comes back and it is a grant; then the device ID is
        // read again and the registration check repeated.
        if (grantResults.length == 1  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            IMEI = Utils.deviceId(getApplicationContext());
            check_registration_status();
        }
    }

    /**
     * Returns Utils.deviceId for the application context; the login button also uses it as the
     * fallback login ID.
     */
    private String get_imea(){
        return Utils.deviceId(getApplicationContext());
    }
    /**
     * Posts IMEI as imea, a freshly read device ID and a new JWT, with a progress dialog up until
     * a reply arrives; IMEI must be set before this is called.
     */
    private void check_registration_status(){
        AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
        RequestParams params = new RequestParams();
        params.put("imea", IMEI);
        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());
        dialog  = ProgressDialog.show(this, "Please Wait", "Confirming activation ...");


        String url = Constants.IMEA_REGISTERED_URL;

        client.setTimeout(30000);

        Log.e("KASSSACCO", url);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                dialog.dismiss();
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.e("KASSSACCO", "Login response " + response);
                    // The reply is a status character, one separator character, then the id number
                    // and telephone.
                    int length = response.length();
                    String id_no = "";
                    String tel = "";
                    String status = "";
                    if(length > 0){ status = response.substring(0,1).trim(); }


                    // the rest of the response holds the id number and the telephone, separated by a space
                    if(length > 10){ id_no = response.substring(2,length).trim();

                        // Example: "1 12345678 0712345678" has length 21, so id_no = "12345678"
                        // and tel = "0712345678".
                        // With no second part, tel stays empty.
                        String[] details = id_no.split(" "); id_no = details[0]; if(details.length > 1){ tel = details[1]; }
                        // Saved whenever the reply is longer than 10 characters, so status 1
                        // replies also update the stored telephone.
                        SharedPrefManager.getInstance(getApplicationContext()).saveTelephone(tel);
                    }
                    // Status 1 reveals the password field, login button and forgot-password link,
                    // and puts the id number into the username field, which stays hidden and
                    // disabled.
                    if(status.equalsIgnoreCase("1")){
                        password.setEnabled(true); password.setVisibility(View.VISIBLE); login.setEnabled(true); login.setVisibility(View.VISIBLE);
                        username.setText(id_no);
                        forgot_password.setEnabled(true); forgot_password.setVisibility(View.VISIBLE);
                    }
                    else if(status.equalsIgnoreCase("2")){
                        // For a reply of 10 characters or fewer, id_no and tel are still empty
                        // here, so empty strings are saved.
                        SharedPrefManager.getInstance(getApplicationContext()).saveStaffID(id_no);
                        SharedPrefManager.getInstance(getApplicationContext()).saveTelephone(tel);
                        Intent ii = new Intent(getApplicationContext(), ChangePassword.class); ii.putExtra("login", id_no); startActivity(ii);
                    }
                    else{
                        // Any other status, including an empty reply, shows only the sign-up
                        // button.
                        signup.setEnabled(true); signup.setVisibility(View.VISIBLE);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // The body, when present, is only logged; the user gets a dialog in both branches.
                dialog.dismiss();
                if (responseBody != null) {
                    try {
                        String statement = new String(responseBody, "UTF-8");
                        Log.e("KASSSACCO", statement);
                        show_dialog("KASSSACCO", "You are not connected to the internet!!");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                   show_dialog("KASSSACCO", "Failed to contact Server! Null String detected!!");
                }
            }
        });

    }

    /**
     * Posts the login ID, password, stored telephone, stored device token, the current device ID
     * and a JWT. The first character of the reply is dropped, and the next one or two decide
     * between an error message, the not-activated message and the JSON account record.
     */
    private void login(View v,String uname,String passwd,String telephone,String imea){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("login", uname);
        params.put("passwd", passwd);
        params.put("telephone", telephone);
        params.put("imea", imea);
        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());
        dialog  = ProgressDialog.show(v.getContext(), "Please Wait", "Logging in ...");


        client.post(Constants.LOGIN_URL, params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode,  Header[] headers,  byte[] responseBody) {
                dialog.dismiss();
                try{
                    String response = new String(responseBody, "UTF-8");
                    // The error code must be followed by a space. "#0 Bad login" gives "0" and
                    // shows " Bad login", while "#0Bad login" gives "0B" and goes to extract_json.
                    // A shorter reply, such as "#0" or an empty body, gives a shorter code.
                    response = response.substring(Math.min(1, response.length()));
                    String resp = response.substring(0, Math.min(2, response.length())).trim();
                    if(resp.equalsIgnoreCase("0")){
                    show_dialog("KASSSACCO", response.substring(1,response.length())); }
                    else if(resp.equalsIgnoreCase("-1")){
                        show_dialog("KASSSACCO","Your account has not been activated! Use the SIGNUP option to activate it."); }
                    else{
                    extract_json(response);
                    }
                }
                catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode,  Header[] headers,  byte[] responseBody, Throwable error) {
                // Whatever the body holds, the user sees the same connection message.
                dialog.dismiss();
                if(responseBody != null && responseBody.length > 0) {
                    try {
                        String response = new String(responseBody, "UTF-8");
                        response = response.substring(1,response.length());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                else { Log.d("KASSSACCO", "empty response body!");}
                show_dialog("KASSSACCO", "Failure to establish connection to the server. Please try again>");
            }
        });
    }

    /**
     * Turns escaped double quotes into single quotes, keeps the span from the first { to the last
     * }, and parses it as one JSON object. Some keys are read without keeping their values, which
     * still makes them required. The values go into this activity's fields and SharedPrefManager,
     * and then otp picks the next screen.
     */
    private void extract_json(String result){
        try{
        result = result.replace("\\\"", "'");
        // With no braces in the text, substring throws and the catch ends the method with nothing
        // saved.
        result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
        JSONObject c = new JSONObject(result);
        // every key is required; a missing one aborts the login silently
        String id = c.getString("id");
           String status = c.getString("status");   company = c.getString("company");    sname = c.getString("staff_name"); c.getString("staff_no"); c.getString("passwd");
        String telephone = c.getString("telephone"); String id_no = c.getString("id_no");          c.getString("passport");
        bal = c.getString("outstanding_balance");  rdate = c.getString("repayment_date");  c.getString("min_loan_limit");
         c.getString("company_name"); c.getString("loan_balance");
        String qualify_amount = c.getString("qualify_amount"); String minimum_amount =  c.getString("minimum_amount");      String otp = c.getString("otp");
         String defaulter = c.getString("defaulter");
        status_= status; q_amount = qualify_amount; m_amount = minimum_amount; id_no_ = id_no; tel = telephone;

            // Every value is stored before navigation, whichever screen opens next.
            SharedPrefManager.getInstance(getApplicationContext()).saveLoginID(id);
        SharedPrefManager.getInstance(getApplicationContext()).saveTelephone(tel);
        SharedPrefManager.getInstance(getApplicationContext()).saveStaffID(id_no_);
        SharedPrefManager.getInstance(getApplicationContext()).saveCompanyID(company);
        SharedPrefManager.getInstance(getApplicationContext()).saveStaffName(sname);
        SharedPrefManager.getInstance(getApplicationContext()).saveRepaymentDate(rdate);
        SharedPrefManager.getInstance(getApplicationContext()).saveBalance(bal);
        SharedPrefManager.getInstance(getApplicationContext()).saveQualifyAmount(q_amount);
        SharedPrefManager.getInstance(getApplicationContext()).saveMinimumAmount(m_amount);
        SharedPrefManager.getInstance(getApplicationContext()).saveStatus(status_);
        SharedPrefManager.getInstance(getApplicationContext()).saveDefaulter(defaulter);
            // An otp of "1" sends the user to ChangePassword with the login ID instead of Home.
            if(otp.equalsIgnoreCase("1")){
                Intent ii = new Intent(getApplicationContext(), ChangePassword.class); ii.putExtra("login", id); startActivity(ii);
            }
            else{
                Intent ii = new Intent(getApplicationContext(), Home.class);
                ii.putExtra("login", id); startActivity(ii);
            }

        }catch(Exception e){}

    }




    /**
     * Cancelable alert whose Ok button only closes it; the status and error messages of this
     * screen go through it.
     */
    private void show_dialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Ends the whole process instead of returning to an earlier activity.
        System.exit(0);
    }
    /**
     * Returns true when both SMS permissions are held; otherwise asks for them and returns false.
     */
    private boolean hasValidPreConditions() {
        if (!hasReadSmsPermission()) {
            requestReadAndSendSmsPermission();
            return false;
        }
        return true;
    }
    /**
     * True only when READ_SMS and RECEIVE_SMS are both granted.
     */
    private boolean hasReadSmsPermission() {

        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED )
                && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
    }
    private void requestReadAndSendSmsPermission() {
        // When the system says a rationale should be shown, no request is made at all.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_SMS)) {
            return;
        }
        // SMS permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS}, Constants.SMS_PERMISSION_CODE);
    }
    private void showRequestPermissionsInfoAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.permission_alert_dialog_title);
        builder.setMessage(R.string.permission_dialog_message);

        // Only the positive button triggers the request; the dialog is cancelable, so dismissing
        // it any other way requests nothing.
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestReadAndSendSmsPermission();
            }
        });
        builder.show();
    }
    /**
     * Returns the Settings.Secure.ANDROID_ID value from the content resolver.
     */
    public String unique_id(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
