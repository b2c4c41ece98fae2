/*
 * Lets a member choose a loan type and amount, checks the amount against limits passed in by the
 * calling screen, confirms in a dialog and posts the application. On creation it reads the qualify
 * amount, minimum amount, login and company from the intent extras. It fetches loan type codes to
 * fill the spinner, and each selection fetches that type's term and rate and sets loan_max and
 * loan_min from the passed amounts. The apply button validates input and then calls apply_loan,
 * whose confirm button posts the request. While the screen is visible, a loan-applied or
 * loan-exists broadcast sends the user to Login.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanApplyActivity extends AppCompatActivity {

    TextView txt_loan_info;
    BroadcastReceiver receiver;

    /**
     * Backing list of the spinner adapter, filled by loadLoanTypes; its first entry is the "Please
     * select" placeholder.
     */
    ArrayList<String> loantypes = new ArrayList<String>();

    ArrayAdapter<String> adapter;
    EditText edt_loan_amount;
    Button btn_apply_loan;
    ProgressDialog dialog_1;

    /**
     * Both stay "0" until a type's details arrive, so any positive amount is rejected as above the
     * maximum until then. For example, 500 > 0 fails the maximum check.
     */
    String loan_max = "0";
    String loan_min = "0";
    /**
     * Matches the spinner placeholder "Please select" once onItemSelected uppercases it, so the
     * apply check treats the placeholder as no choice.
     */
    String loan_type = "PLEASE SELECT";

    String qualify_amount = "0";
    String minimum_amount = "0";
    String loan_amt = "";
    String login = "";
    String company = "";
    String loan_date = "";

    /**
     * Opens Login with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing Login in the task
     * are closed, and passes the login id and staff number from shared prefs.
     */
    private void go_home() {
        Intent i = new Intent(getApplicationContext(), Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());

        startActivity(i);
    }

    /**
     * Either broadcast (loan applied, or a loan already exists) sends the user to Login. Each call
     * first unregisters the receiver held in the field, then replaces it with a new one.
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
     * The field is not cleared after unregistering, so the second call (onPause then onStop) makes
     * unregisterReceiver throw IllegalArgumentException, which is caught here.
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
     * The Up arrow goes to Home with no extras, unlike onBackPressed, which passes the login id
     * and staff number.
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
        setContentView(R.layout.activity_loan_apply);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_loan_apply);

        register_receiver();

        // Extras must be present, since getExtras() is dereferenced directly; LoanInfoActivity
        // supplies these four keys.
        Bundle extras = getIntent().getExtras();

        qualify_amount = extras.getString("qualify_amount");
        minimum_amount = extras.getString("minimum_amount");
        login = extras.getString("login");
        company = extras.getString("company");

        txt_loan_info = findViewById(R.id.txt_loan_info);
        txt_loan_info.setText("");
        edt_loan_amount = findViewById(R.id.edt_loan_amount);
        edt_loan_amount.setText("");

        Button btn_tc = findViewById(R.id.btn_tc_2) ;

        // Forwards the same four values to TCActivity, with "apply" as the activity marker and an
        // empty loan_details.
        btn_tc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TCActivity.class);
                i.putExtra("activity", "apply");
                i.putExtra("qualify_amount", qualify_amount);
                i.putExtra("minimum_amount", minimum_amount);
                i.putExtra("login", login);
                i.putExtra("company", company);
                i.putExtra("loan_details", "");
                startActivity(i);
            }
        });

        btn_apply_loan = findViewById(R.id.btn_apply_loan);

        btn_apply_loan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb_tc = findViewById(R.id.cb_tc);

                // Input that fails isStringNumeric becomes "0", so it falls into the "Amount
                // Required" branch. For example, "1,000" is rejected in a locale that uses '.' as
                // the decimal separator. A locale's decimal comma becomes the '.' that
                // parseDouble reads.
                loan_amt = edt_loan_amount.getText().toString().trim();

                if (!isStringNumeric(loan_amt)) {
                    loan_amt = "0";
                }
                loan_amt = loan_amt.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');

                // Checks run in order and the first failure shows its message and stops: terms
                // accepted, type chosen, amount non-zero, then range.
                if (!cb_tc.isChecked()) {
                    show_dialog("Loan Alert", "Please accept the terms & conditions!");
                } else if (loan_type.equalsIgnoreCase("PLEASE SELECT")) {
                    show_dialog("Loan Alert", "Please select a Loan!");
                } else if (loan_amt.equalsIgnoreCase("0")) {
                    show_dialog("Loan Alert", "Amount Required!");
                } else {
                    // Both bounds are inclusive. With loan_max "10000" and loan_min "500", an
                    // amount of 12000 is too high, 300 is too low, and 500 or 10000 reaches
                    // apply_loan.
                    Double loan_a = Double.parseDouble(loan_amt);
                    Double maximum = Double.parseDouble(loan_max);
                    Double minimum = Double.parseDouble(loan_min);

                    if (loan_a > maximum) {
                        show_dialog("Loan Alert", "Amount Applied is greater than Maximum Allowed!");
                    } else if (loan_a < minimum) {
                        show_dialog("Loan Alert", "Amount Applied is lower than Minimum Allowed!");
                    } else {
                        apply_loan();
                    }
                }
            }
        });

        Spinner loan_types = findViewById(R.id.sp_loan_types);

        // The adapter is created before loadLoanTypes runs, so the callback's notifyDataSetChanged
        // refreshes this spinner.
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, loantypes);
        loan_types.setAdapter(adapter);
        loan_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for the placeholder, giving "PLEASE SELECT". Details are then
                // requested for that name too, and the info text and limits change only if the
                // reply holds an element with "code".
                loan_type = parent.getItemAtPosition(position).toString().toUpperCase().trim();

                get_loan_details(loan_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Asynchronous; the spinner stays empty until the response arrives, and stays empty if the
        // request fails.
        loadLoanTypes();
    }

    /**
     * Shows a cancelable alert whose Ok button only closes it.
     */
    private void show_dialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoanApplyActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton("Ok", (dialog, which) -> {
        });

        builder.show();
    }

    /**
     * Builds a confirmation dialog that shows the chosen type, the normalized amount and a due
     * date derived from the type. Nothing is sent until its apply button is pressed.
     */
    private void apply_loan() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = View.inflate(this, R.layout.dialog_layout_apply, null);

        dialog.setContentView(root);

        TextView dlg_loan_type_apply = root.findViewById(R.id.dlg_loan_type_apply);
        dlg_loan_type_apply.setText(loan_type);

        TextView dlg_loan_type_amount = root.findViewById(R.id.dlg_loan_type_amount);
        dlg_loan_type_amount.setText(loan_amt);

        SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();

        // The due date is today plus 7, 15 or 30 days for those exact type names, and plus 7 for
        // any other type. For example, "30 DAYS" chosen on 01/03/2024 shows 31/03/2024.
        if (loan_type.toUpperCase().trim().equalsIgnoreCase("7 DAYS")) {
            c.add(Calendar.DATE, 7);
        } else if (loan_type.toUpperCase().trim().equalsIgnoreCase("15 DAYS")) {
            c.add(Calendar.DATE, 15);
        } else if (loan_type.toUpperCase().trim().equalsIgnoreCase("30 DAYS")) {
            c.add(Calendar.DATE, 30);
        } else {
            c.add(Calendar.DATE, 7);
        }

        loan_date = formattedDate.format(c.getTime());

        TextView dlg_loan_type_date = root.findViewById(R.id.dlg_loan_type_date);
        dlg_loan_type_date.setText(loan_date);

        root.findViewById(R.id.dlg_cancel_apply).setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Reads login and company again from shared prefs, replacing the values taken from the
        // extras, before building the request.
        root.findViewById(R.id.dlg_apply_loan).setOnClickListener(v -> {
            AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);

            login = SharedPrefManager.getInstance(getApplicationContext()).getLoginID();
            company = SharedPrefManager.getInstance(getApplicationContext()).getCompanyID();

            RequestParams params = new RequestParams();
            params.put("company", company);
            params.put("login", login);
            params.put("loan_type", loan_type);
            params.put("loan_date", "");
            params.put("loan_amount", loan_amt);
            params.put("device", Utils.deviceId(getApplicationContext()));
            params.put("token", JwtHelper.createJWTToken());

            // Kept in a field so both response callbacks can dismiss it.
            dialog_1 = ProgressDialog.show(LoanApplyActivity.this, "Please Wait", "Processing ...");

            client.post(Constants.LOAN_APPLY_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);

                    dialog_1.dismiss();
                    show_dialog("Loan Alert", response.trim());

                    new Handler().postDelayed(() -> {
                        Intent i = new Intent(getApplicationContext(), Login.class);

                        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
                        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());

                        startActivity(i);
                    }, 3000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // no body when the request never reached the server
                    String response = responseBody != null ? new String(responseBody) : "";

                    dialog_1.dismiss();

                    Log.e("LoanApp", response);

                    show_dialog("Loan Alert", "Not Connected!");
                }

            });

            // Closes the confirmation as soon as the request is queued; the reply is handled by
            // the callbacks above.
            dialog.dismiss();
        });

        // The dialog's window exists only after setContentView, so its size and gravity are set
        // here, before show().
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        window.setGravity(Gravity.CENTER);

        dialog.show();
    }

    /**
     * Accepts a non-empty string whose first char is a digit or the locale minus sign, followed
     * only by digits and at most one locale decimal separator, with at least one digit. With '.'
     * as separator, "12.5" and "5." pass, while "-", ".5", "1.2.3" and "1,000" fail. str must not
     * be null.
     */
    public static boolean isStringNumeric( String str ) {
        if ( str.isEmpty() ) return false;

        DecimalFormatSymbols currentLocaleSymbols = DecimalFormatSymbols.getInstance();
        char localeMinusSign = currentLocaleSymbols.getMinusSign();

        if ( !Character.isDigit( str.charAt( 0 ) ) && str.charAt( 0 ) != localeMinusSign ) return false;

        boolean isDecimalSeparatorFound = false;
        char localeDecimalSeparator = currentLocaleSymbols.getDecimalSeparator();

        // Starts at index 1 because the first char was checked above; a minus sign anywhere later
        // fails the loop.
        for ( char c : str.substring( 1 ).toCharArray() ) {
            if ( !Character.isDigit( c ) ) {
                if ( c == localeDecimalSeparator && !isDecimalSeparatorFound ) {
                    isDecimalSeparatorFound = true;
                    continue;
                }
                return false;
            }
        }
        // Rejects strings with no digit that pass the loop, such as "-" or "-." with '.' as
        // separator.
        return str.matches(".*\\d.*");
    }

    /**
     * The response is a bare JSON array, so it is wrapped in an object under "loantypes" before
     * parsing. Elements without "code" are skipped. A parse error is only printed and leaves the
     * list as built up to that point.
     */
    private void loadLoanTypes() {
        final AsyncHttpClient client = new AsyncHttpClient(false, 443,443);

        final RequestParams params = new RequestParams();

        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());

        client.get(Constants.LOAN_TYPES_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String clients = new String(response, "UTF-8");
                    clients = "{\"loantypes\":" + clients + "}";

                    try {
                        JSONObject json = new JSONObject(clients);
                        JSONArray jsonArray = json.getJSONArray("loantypes");

                        // Added first so the placeholder is position 0, which is the spinner's
                        // default selection.
                        loantypes.add("Please select");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).has("code")) {
                                JSONObject c = jsonArray.getJSONObject(i);

                                loantypes.add(c.getString("code"));
                            }
                        }

                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Posts the selected type name; the reply array is wrapped the same way as in loadLoanTypes.
     * Each element with "code" rewrites the info text with its duration and interest rate, so with
     * several such elements the last one wins. Failures are ignored, and the text and limits keep
     * their previous values.
     */
    private void get_loan_details(String loan_type) {
        final AsyncHttpClient client = new AsyncHttpClient(false, 443,443);

        final RequestParams params = new RequestParams();

        params.add("loan_type", loan_type);

        client.post(Constants.LOAN_TYPE_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String loan = new String(response, "UTF-8");
                    loan = "{\"loantype\":" + loan + "}";

                    try {
                        JSONObject json = new JSONObject(loan);
                        JSONArray jsonArray = json.getJSONArray("loantype");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).has("code")) {
                                JSONObject c = jsonArray.getJSONObject(i);

                                String details = "Term: " + c.getString("duration") + " days" + "\r\n" +
                                          "Interest rate: " + c.getString("interest_rate") + "%" + "\r\n" +
                                          "Maximum Amount: " + qualify_amount + "\r\n"+
                                          "Minimum Amount: " + minimum_amount+ "\r\n";

                                // The limits come from the caller's amounts, not from the
                                // response, and are set only when an element with "code" is found.
                                loan_max = qualify_amount;
                                loan_min = minimum_amount;

                                txt_loan_info.setText(details);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * super is not called, so Back opens Home with the login id and staff number instead of
     * closing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), Home.class);

        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());

        startActivity(i);
    }

}
