/*
 * Runs the member's home screen: it shows a greeting with the loan balance and sends taps to the
 * apply, repay, statement and messages screens. onCreate fills the fields from SharedPrefManager.
 * onResume then posts the login ID to the loanee details URL. Each returned record that has an
 * "id" is copied into fields and preferences, and set_details then redraws the greeting and sends
 * the device token. start_apply and start_repay read the stored balance again before they decide,
 * so they follow the last saved response. Logout and the back button both clear the task and
 * return to Login.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity {

    /**
     * sname, id_no_ and tel start null and are set only from a server record in get_loan_balance,
     * which always fills them before it calls set_details to save them.
     */
    String sname,id_no_,tel;
    /**
     * bal keeps the raw outstanding_balance string from the last response; it is the value
     * set_details stores as the balance.
     */
    String bal="";

    String rdate="";
    String ldetails = "";
    String sid ="";

    String q_amount="";
    String m_amount="";
    /**
     * m_status starts as the stored status from onCreate and is replaced by the status of each
     * server record.
     */
    String m_status;
    String company = "";
    String log_in = "";
    String loan_details = "";

    /**
     * balance is a copy of the stored balance string; start_apply and start_repay read it again
     * before parsing, so onCreate's copy only lasts until then.
     */
    String balance = "";
    String staff_name = "";
    /**
     * defaulter is read from preferences only in onCreate. Any value other than "0" (case
     * ignored), including an empty string, counts as a default in start_apply and set_details.
     */
    String defaulter = "";

    /**
     * det is looked up in set_details each time the greeting is redrawn.
     */
    TextView det;
    /**
     * Keeping the receiver in a field lets onDestroy unregister the same instance that onCreate
     * registered.
     */
    BroadcastReceiver mReceiver;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Change password opens ChangePassword and still hands the item to the superclass. Logout
        // and the action bar's home arrow both end the session and consume the event.
        switch (item.getItemId()){
            case R.id.nav_change_password:
                Change_Password();
                return super.onOptionsItemSelected(item);

            case R.id.nav_logout:
            case android.R.id.home:
                Logout();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }



    private void Change_Password(){
        Intent i = new Intent(getApplicationContext(), ChangePassword.class);
        startActivity(i);
    }

    private void Logout(){
        Intent i = new Intent(getApplicationContext(), Login.class);
        // The clear flags empty the back stack, so the back button on Login cannot lead back to
        // Home; finish() also closes this instance at once.
        i.putExtra("finish", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);

        return true;
    }




    @Override
    public void onResume(){

        super.onResume();

        // This runs on every resume, including straight after onCreate, so the balance is fetched
        // again when the user returns from the repay or apply screens. The request itself reads
        // the login ID from preferences and does not use this argument.
        get_loan_balance(sid);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        ActionBar actionBar = getSupportActionBar();

        // Enabling the home arrow is what makes android.R.id.home reach onOptionsItemSelected,
        // where it logs out.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.app_name);


        // Registration happens here, once per instance, so the unregisterReceiver call in
        // onDestroy always has a matching receiver.
        register_receiver();


        sid = SharedPrefManager.getInstance(getApplicationContext()).getLoginID();

        staff_name = SharedPrefManager.getInstance(getApplicationContext()).getStaffName();
        company = SharedPrefManager.getInstance(getApplicationContext()).getCompanyID();
        balance = SharedPrefManager.getInstance(getApplicationContext()).getBalance();
        loan_details =  SharedPrefManager.getInstance(getApplicationContext()).getLoanDetails();
        defaulter =  SharedPrefManager.getInstance(getApplicationContext()).getDefaulter();


        // log_in repeats sid and is the "login" extra passed to the history, messages, apply and
        // repay screens.
        log_in = sid;

        final String sstatus =  SharedPrefManager.getInstance(getApplicationContext()).getStatus();
        m_status = sstatus;

        TextView apply = findViewById(R.id.apply);
        TextView btn_statement = findViewById(R.id.btn_statement);
        TextView repay = findViewById(R.id.btn_repay);
        TextView messages = findViewById(R.id.btn_messages);

        View vw_apply = findViewById(R.id.vw_apply);
        View vw_repay = findViewById(R.id.vw_repay);
        View vw_statement = findViewById(R.id.vw_statement);

        ImageView img_apply = findViewById(R.id.img_apply);
        ImageView img_repay = findViewById(R.id.img_repay);
        ImageView img_statement = findViewById(R.id.img_statement);
        ImageView img_message = findViewById(R.id.img_message);


        // status "2" means the password has to be changed first
        if (sstatus.trim().equalsIgnoreCase("2"))
        {
            // ChangePassword opens on top without finishing Home, so the listeners below are still
            // set and Home is shown again when that screen closes.
            Intent i = new Intent(getApplicationContext(), ChangePassword.class);

            startActivity(i);
        }

        // Apply, repay, statement and messages each have several tap targets (text, image and
        // background view), and all of them call the same start_ method.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_apply();
            }
        });

        img_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_apply();
            }
        });

        img_repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_repay();
            }
        });

        vw_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_apply();
            }
        });

        repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_repay();
            }
        });

        vw_repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_repay();
            }
        });

        img_repay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_repay();
            }
        });

        btn_statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_history();
            }
        });

        vw_statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_history();
            }
        });

        img_statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_history();
            }
        });

        messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_messages();
            }
        });

        img_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start_messages();
            }
        });
    }

    private void register_receiver(){
        IntentFilter intentFilter = new IntentFilter();

        // Only this one custom action is listened for; onReceive is empty, so a matching broadcast
        // takes no action.
        intentFilter.addAction("com.weltetor.KASSSACCO.PAYMENT_RECEIVED");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
            }
        };
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void start_history(){

        Intent i = new Intent(getApplicationContext(), HistoryActivity.class);
        i.putExtra("login",log_in);
        startActivity(i);

    }

    private void start_messages(){

        // The messages screen gets the login, the loan details, the company and the tag "home" for
        // its "activity" extra.
        Intent i = new Intent(getApplicationContext(), TCActivity.class);
        i.putExtra("login",log_in);
        i.putExtra("loan_details",loan_details);
        i.putExtra("activity","home");
        i.putExtra("company",company);
        startActivity(i);
    }

    private void start_apply(){

        // The default check runs before the balance check, so a value such as "1" shows the
        // DEFAULTER dialog whatever the balance is.
        if (!defaulter.equalsIgnoreCase("0")){

            String dialog_title = "DEFAULTER";
            String dialog_text = "You have a defaulted loan!Please pay off the outstandings forthwith to avoid reference to CRB!";

            show_dialog(dialog_title,dialog_text);
        }
        else{
            // Re-read so a refresh since onCreate is picked up. Only a positive balance is
            // outstanding, so "0.00" and an overpayment let the user apply.
            balance = SharedPrefManager.getInstance(getApplicationContext()).getBalance();
            // The stored balance must be a numeric string, because parseFloat throws
            // NumberFormatException otherwise; for example "1500.00" gives 1500.0, which is above
            // 0 and shows the outstanding dialog.
            if (Float.parseFloat(balance) > 0){

                String dialog_title = "LOAN OUTSTANDING";
                String dialog_text = "You have an outstanding loan balance!";

                show_dialog(dialog_title,dialog_text);
            }
            else {

                Intent i = new Intent(getApplicationContext(), LoanInfoActivity.class);
                i.putExtra("loan_details", loan_details);
                i.putExtra("login", log_in);
                i.putExtra("company", company);
                startActivity(i);
            }
        }
    }

    private void start_repay(){

        balance = SharedPrefManager.getInstance(getApplicationContext()).getBalance();

        float bal = Float.parseFloat(balance);

        // This is the reverse of start_apply: "0.00" or "-20" gives bal at or below 0 and shows
        // the dialog, while "250.5" opens RepayLoanActivity.
        if (bal <=0){

            String dialog_title = "No Outstanding Loan";

            String dialog_text = "You don`t have an outstanding loan balance!";


            show_dialog(dialog_title, dialog_text);
        }
        else {
            Intent i = new Intent(getApplicationContext(), RepayLoanActivity.class);
            i.putExtra("loan_details", loan_details);
            i.putExtra("login", log_in);
            i.putExtra("company", company);
            // The balance is passed as the stored string rather than the parsed float, so the
            // server's formatting is kept.
            i.putExtra("balance", balance);
            i.putExtra("staff_name",staff_name);

            startActivity(i);
        }
    }


    // turns "yyyy-mm-dd..." into "dd/mm/yyyy"; shorter input is returned trimmed
    private String dt(String d){
        String dt = "";
        d = d.trim();
        int len =  d.length();
        // Input of ten or more characters is sliced by position: 0-3 is the year, 5-6 the month
        // and 8-9 the day. The separators at 4 and 7 are not checked, and anything after index 9,
        // such as a time, is dropped.
        if (len>9){
            String yr = d.substring(0,4);
            String mth = d.substring(5,7);
            String day = d.substring(8,10);
            dt = day + "/" + mth + "/" + yr;
        }
        else
            dt =d;

        return dt;
    }

    private void set_details(){


        // These preference values were written by get_loan_balance just before this call, so the
        // greeting shows the latest response.
        String deviceToken = SharedPrefManager.getInstance(this).getDeviceToken();
        String log_in = SharedPrefManager.getInstance(this).getLoginID();
        String staff = SharedPrefManager.getInstance(this).getStaffName();
        String repay_date = SharedPrefManager.getInstance(this).getRepaymentDate();
        String current_balance = SharedPrefManager.getInstance(getApplicationContext()).getBalance();


        // The token is sent on every call, which means once for each processed server record.
        updateDeviceRegId(log_in,deviceToken);

        det = findViewById(R.id.txt_details);

        if (staff!=null){
            // This capitalises only the first letter; for example "aBC" becomes "Abc".
            staff = staff.substring(0, 1).toUpperCase() + staff.substring(1).toLowerCase();

            String txt = "Dear "+staff + ","+"<br>" +
                         "Welcome to LENDWELL";

            // A zero balance leaves only the two greeting lines. A negative one such as "-50" adds
            // "Balance(Overpayment) -50". A positive one adds either the red default warning or
            // the balance with the formatted repayment date, depending on defaulter.
            float balance_value = Float.parseFloat(current_balance);

            if  (balance_value!=0){
                 if (balance_value<0)  {

                     txt = txt + "<br> " + "Balance(Overpayment) " + current_balance;
                 }
                 else {

                     if (!defaulter.equalsIgnoreCase("0")){
                         txt = txt + "<br><font color=\"red\"> " + "You have defaulted your loan of " + current_balance + "! Please pay off the outstandings forthwith to avoid reference to CRB!</font>";
                     }
                     else
                        txt = txt + "<br> " + "Balance " + current_balance + " <br>Please repay by " + dt(repay_date);
                 }
            }

            // fromHtml is needed because the text carries <br> and <font> tags; current_balance is
            // inserted into that markup as it stands.
            det.setText(Html.fromHtml(txt));



        // This block sits inside the staff null check, so nothing is saved when no staff name is
        // stored; the writes repeat those get_loan_balance has just made from the same fields.
        SharedPrefManager.getInstance(getApplicationContext()).saveTelephone(tel);
        SharedPrefManager.getInstance(getApplicationContext()).saveStaffID(id_no_);
        SharedPrefManager.getInstance(getApplicationContext()).saveCompanyID(company);
        SharedPrefManager.getInstance(getApplicationContext()).saveStaffName(sname);
        SharedPrefManager.getInstance(getApplicationContext()).saveRepaymentDate(rdate);
        // Saves bal, the value from the last server response, not current_balance read above.
        SharedPrefManager.getInstance(getApplicationContext()).saveBalance(bal);

        SharedPrefManager.getInstance(getApplicationContext()).saveQualifyAmount(q_amount);
        SharedPrefManager.getInstance(getApplicationContext()).saveMinimumAmount(m_amount);
        SharedPrefManager.getInstance(getApplicationContext()).saveStatus(m_status);
        SharedPrefManager.getInstance(getApplicationContext()).saveDefaulter(defaulter);

        }

    }

    /**
     * Posts the login, an empty passwd, the device ID and a fresh JWT. The reply arrives
     * asynchronously, and onFailure is empty, so on a failed request the screen keeps the values
     * it already had.
     */
    private void get_loan_balance(final String log_in){

        String url = Constants.LOANEE_DETAILS_URL;

        String s = SharedPrefManager.getInstance(getApplicationContext()).getLoginID();

        // The two arguments are the HTTP and HTTPS ports the client uses.
        AsyncHttpClient client = new AsyncHttpClient(80, 443);

        RequestParams params = new RequestParams();

        params.put("login", s);
        params.put("passwd", "");
        params.put("device",Utils.deviceId(getApplicationContext()));
        params.put("token",JwtHelper.createJWTToken());

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // The body is decoded as UTF-8; UnsupportedEncodingException is only caught
                    // and printed.
                    String response = new String(responseBody, "UTF-8");

                    Log.e("LENDWELL", "statement " + response);

                    // the server returns a bare array; wrap it so it can be read as an object
                    response = "{\"statement\":" + response + "}";
                    try {

                        JSONObject jsonobject = new JSONObject(response);
                        JSONArray jsonArray = jsonobject.getJSONArray("statement");

                        // Records without an "id" key are skipped. When several match, set_details
                        // runs once for each, and the last record's values stay in the fields and
                        // preferences.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            if (jsonArray.getJSONObject(i).has("id")) {

                                JSONObject c = jsonArray.getJSONObject(i);

                                // getString throws JSONException if any of these keys is missing,
                                // which ends the loop; saves already made for earlier records stay
                                // in place.
                                String status = c.getString("status");
                                String telephone = c.getString("telephone");
                                String id_no = c.getString("id_no");
                                String qualify_amount = c.getString("qualify_amount");
                                String minimum_amount = c.getString("minimum_amount");

                                company = c.getString("company");
                                sname = c.getString("staff_name");
                                bal = c.getString("outstanding_balance");
                                rdate = c.getString("repayment_date");
                                q_amount = qualify_amount;
                                m_amount = minimum_amount;

                                id_no_ = id_no;
                                tel = telephone;
                                m_status = status;

                                SharedPrefManager.getInstance(getApplicationContext()).saveTelephone(tel);
                                SharedPrefManager.getInstance(getApplicationContext()).saveStaffID(id_no_);
                                SharedPrefManager.getInstance(getApplicationContext()).saveCompanyID(company);
                                SharedPrefManager.getInstance(getApplicationContext()).saveStaffName(sname);
                                SharedPrefManager.getInstance(getApplicationContext()).saveRepaymentDate(rdate);
                                SharedPrefManager.getInstance(getApplicationContext()).saveBalance(bal);
                                SharedPrefManager.getInstance(getApplicationContext()).saveQualifyAmount(q_amount);
                                SharedPrefManager.getInstance(getApplicationContext()).saveMinimumAmount(m_amount);
                                SharedPrefManager.getInstance(getApplicationContext()).saveStatus(m_status);
                                // defaulter is not among the keys read from the record, so the
                                // value loaded in onCreate is written back unchanged.
                                SharedPrefManager.getInstance(getApplicationContext()).saveDefaulter(defaulter);

                                set_details();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void new_password(){
        Intent i = new Intent(getApplicationContext(), ChangePassword.class);
        i.putExtra("login",SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no",SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());
        startActivity(i);

    }
    /**
     * Sends the login, the FCM token, since set to "0", the device ID and a fresh JWT. Both
     * callbacks are empty, so the result is neither checked nor shown.
     */
    private void updateDeviceRegId(String loginid, String token){
        String url = Constants.SET_FCM_TOKEN;

        // Both ports are 443, so plain HTTP and HTTPS requests use the same port.
        AsyncHttpClient client = new AsyncHttpClient(443, 443);

        RequestParams params = new RequestParams();

        params.put("login", loginid);
        params.put("fcm", token);
        params.put("since", "0");
        params.put("device",Utils.deviceId(getApplicationContext()));
        params.put("token",JwtHelper.createJWTToken());

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back ends the session rather than leaving the app: Login opens with empty login and
        // staff_no extras, and the clear-task flags drop Home from the stack.
        Intent i = new Intent(getApplicationContext(), Login.class);
        i.putExtra("login","");
        i.putExtra("staff_no","");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The dialog can be cancelled by tapping outside it or pressing back. The neutral "Ok" button
     * still closes it despite its empty listener, because AlertDialog closes itself after a button
     * click.
     */
    private void show_dialog(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setCancelable(true);

        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }


}
