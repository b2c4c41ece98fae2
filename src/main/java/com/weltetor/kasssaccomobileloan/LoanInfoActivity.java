/*
 * Shows how much the member qualifies for, loads an HTML description of the available loan types,
 * and links to the terms screen and to LoanApplyActivity. The qualify and minimum amounts come
 * from shared prefs, while login and company come from the intent extras. Both buttons forward
 * these four values, which LoanApplyActivity reads from its extras. While the screen is visible, a
 * loan-applied or loan-exists broadcast sends the user to Login.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class LoanInfoActivity extends AppCompatActivity {

    TextView txt_loan_details;
    BroadcastReceiver receiver;

    /**
     * Taken from the extras and passed unchanged to TCActivity; the fetched HTML goes only to the
     * text view.
     */
    String loan_details = "";

    /**
     * Drops any previous receiver before registering a new one for both actions; either broadcast
     * calls go_home.
     */
    private void register_receiver() {
        unregister_receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weltetor.KASSSACCO.LOAN_APPLIED");
        filter.addAction("com.weltetor.KASSSACCO.LOAN_EXISTS");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                go_home();
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * The field is kept after unregistering, so the call from onStop after onPause throws
     * IllegalArgumentException, which is caught.
     */
    private void unregister_receiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Re-registers what onPause removed; onCreate also registers, and register_receiver
     * unregisters first, so the first resume does not leave two receivers.
     */
    @Override
    protected void onResume(){
        register_receiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregister_receiver();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregister_receiver();
        super.onStop();
    }

    /**
     * Up goes to Home with no extras, while Back passes the login id and staff number.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                goHome();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goHome() {
        Intent i = new Intent(getApplicationContext(), Home.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_info);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_loan_request);

        register_receiver();

        // Extras must be present, since getExtras() is dereferenced directly.
        Bundle extras = getIntent().getExtras();

        loan_details = extras.getString("loan_details");
        String login = extras.getString("login");
        String company = extras.getString("company");

        // Declared final so the click listeners below can capture them.
        final String qualify_amount = SharedPrefManager.getInstance(getApplicationContext()).getQualifyAmount();
        final String minimum_amount = SharedPrefManager.getInstance(getApplicationContext()).getMinimumAmount();

        TextView txt_qualify = findViewById(R.id.txt_qualify);
        txt_qualify.setText("You qualify for an instant loan of up to KSH " + qualify_amount);

        txt_loan_details = findViewById(R.id.txt_loan_details);
        // Asynchronous; the text view fills when the response arrives and stays unchanged on
        // failure.
        get_loan_details();

        Button btn_tc = findViewById(R.id.btn_tc_1);

        btn_tc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TCActivity.class);
                i.putExtra("activity", "info");
                i.putExtra("qualify_amount", qualify_amount);
                i.putExtra("minimum_amount", minimum_amount);
                i.putExtra("login", login);
                i.putExtra("company", company);
                i.putExtra("loan_details", loan_details);
                startActivity(i);
            }
        });

        Button apply = findViewById(R.id.btn_request_loan);

        // Passes the four keys LoanApplyActivity reads in its onCreate; that screen needs all of
        // them to build its limits and request.
        apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), LoanApplyActivity.class);
                i.putExtra("qualify_amount", qualify_amount);
                i.putExtra("minimum_amount", minimum_amount);
                i.putExtra("login", login);
                i.putExtra("company", company);
                startActivity(i);
            }
        });
    }

    /**
     * Opens Login with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing Login in the task
     * are closed, and passes the ids from shared prefs.
     */
    private void go_home() {
        Intent i = new Intent(getApplicationContext(), Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());

        startActivity(i);
    }

    /**
     * Sends the device id and a token and renders the response body as HTML. An empty body leaves
     * the view blank.
     */
    private void get_loan_details() {
        final AsyncHttpClient client = new AsyncHttpClient(false, 443,443);
        final RequestParams params = new RequestParams();

        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());

        client.get(Constants.LOAN_TYPES_AVAILABLE_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // This local shadows the field, so the field keeps the value from the extras.
                    String loan_details = new String(response, "UTF-8");

                    txt_loan_details.setText(Html.fromHtml(loan_details));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * super is not called, so Back opens Home instead of closing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), Home.class);

        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());

        startActivity(i);
    }
}
