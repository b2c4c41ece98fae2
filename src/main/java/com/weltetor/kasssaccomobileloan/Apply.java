/*
 * Lets the logged-in staff member request a loan by typing an amount, picking a term and tapping
 * apply. onCreate reads the company and staff IDs once from SharedPrefManager and keeps them in
 * fields. The click handler copies the amount and term into fields, then apply_loan posts all of
 * them with the device id and a new JWT to the loan-apply URL. A progress dialog covers the
 * asynchronous wait, and the reply text or a fixed connection message is shown as a toast.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class Apply extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    /**
     * The selected label is sent verbatim as loan_type, for example "15 days".
     */
    String[] loans = {"7 days", "15 days", "30 days"};
    String loan = "";
    String amount = "";
    String login = "";
    String company = "";

    Button btn_apply_loan;
    ProgressDialog dialog;
    EditText edt_amount;
    Spinner sp_loan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);

        btn_apply_loan = findViewById(R.id.buttonApply);
        sp_loan = findViewById(R.id.sp_loan);
        edt_amount = findViewById(R.id.edt_amount);
        sp_loan.setOnItemSelectedListener(this);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, loans);
        arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        sp_loan.setAdapter(arrayAdapter);
        // These are read only at creation, so preferences changed while this screen is open do not
        // reach later requests.
        company = SharedPrefManager.getInstance(getApplicationContext()).getCompanyID();
        login = SharedPrefManager.getInstance(getApplicationContext()).getStaffID();

        btn_apply_loan.setOnClickListener(view -> {
            // Values are captured at tap time and only trimmed; no length or number check happens
            // before posting.
            amount = edt_amount.getText().toString().trim();
            loan = sp_loan.getSelectedItem().toString().trim();
            apply_loan(view);
        });
    }

    private void apply_loan(View v) {
        // The false flag keeps the library's default SSL socket factory, and 80 and 443 are the
        // http and https ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("company", company);
        params.put("login", login);
        params.put("loan_type", loan);
        params.put("loan_date", "");
        params.put("loan_amount", amount);
        params.put("device", Utils.deviceId(getApplicationContext()));
        // A token is created for each request, so repeated taps each send their own.
        params.put("token", JwtHelper.createJWTToken());

        // The dialog is kept in a field so that whichever callback runs can dismiss it.
        dialog = ProgressDialog.show(v.getContext(), "Please Wait", "Processing ...");
        client.post(Constants.LOAN_APPLY_URL, params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and shown after trimming,
                // whatever it says.
                String response = new String(responseBody);
                dialog.dismiss();
                Toast.makeText(Apply.this, response.trim(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.dismiss();
                // Any error status or network failure lands here; the body is ignored and the same
                // fixed text is shown.
                Toast.makeText(Apply.this, "Not Connected!!!", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
