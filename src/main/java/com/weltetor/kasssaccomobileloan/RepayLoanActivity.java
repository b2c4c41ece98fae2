/*
 * Lets a signed-in member repay a loan. onCreate reads the balance, repayment date, name, login
 * and company from SharedPrefManager, shows a balance message and fills the amount field with the
 * balance. A radio button labelled PARTIAL unlocks the field and any other choice locks it back to
 * the balance. The repay button checks the amount against the balance, then repay_loan shows a
 * confirmation dialog whose confirm button posts the payment with a JWT token. A successful reply,
 * or either of two broadcasts received while the activity is in the foreground, sends the user to
 * Login.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormatSymbols;

public class RepayLoanActivity extends AppCompatActivity {

    /**
     * Stored balance as text. It fills the amount field and is parsed as the ceiling for a
     * repayment; the "0" default is replaced in onCreate.
     */
    String balance="0";
    /**
     * repay_amount is rewritten on each repay click, and log_id and company are sent with the
     * repayment request.
     */
    String staff_name="",staff_id="",company="",loan_type="",repay_amount="0",log_id="";
    /**
     * Progress dialog shown while the repayment request runs; both response callbacks dismiss it.
     */
    ProgressDialog dialog_1;

    // yyyy-mm-dd... -> dd/mm/yyyy
    private String dt (String d)
    {
        // Strings of ten or more characters are read by position: characters 0-3 are the year, 5-6
        // the month and 8-9 the day, so anything after the day is dropped. Shorter strings come
        // back unchanged.
        if(d.length()>9)
        {
            String yr,mn,dy;
            yr=d.substring(0,4);
            mn=d.substring(5,7);
            dy=d.substring(8,10);
            return  dy + "/"+mn+"/"+yr;
        }
        else
        {
            return d;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's up arrow opens Home without the login and staff_no extras that
            // onBackPressed adds.
            case android.R.id.home:
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void goHome()
    {
        Intent i=new Intent(getApplicationContext(),Home.class);
        startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repay_loan);

        // All five values come from the stored session, and the balance is shown as stored, with
        // no reformatting.
        balance= SharedPrefManager.getInstance(getApplicationContext()).getBalance();
        staff_id= SharedPrefManager.getInstance(getApplicationContext()).getStaffID();
        log_id= SharedPrefManager.getInstance(getApplicationContext()).getLoginID();

        staff_name= SharedPrefManager.getInstance(getApplicationContext()).getStaffName();
        company=SharedPrefManager.getInstance(getApplicationContext()).getCompanyID();

        TextView ed_repay_amount=findViewById(R.id.ed_repay_amount);
        ed_repay_amount.setText(balance);
        // Locked at first, so repaying the full stored balance is the starting choice until
        // PARTIAL is picked.
        ed_repay_amount.setEnabled(false);

        RadioGroup rg_payment=findViewById(R.id.rg_payment);
        rg_payment.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rb=findViewById(checkedId);
            // The label is matched ignoring case. PARTIAL clears the field for typing, and any
            // other button refills it with the balance and locks it again.
            if(rb.getText().toString().equalsIgnoreCase("PARTIAL"))
            {
                ed_repay_amount.setText("");
                ed_repay_amount.setEnabled(true);
            }
            else
            {
                ed_repay_amount.setText(balance);
                ed_repay_amount.setEnabled(false);
            }
        });

        register_receiver();

        String r_date= SharedPrefManager.getInstance(getApplicationContext()).getRepaymentDate();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_loan_repay);

        TextView tv_loan_balance =findViewById(R.id.tv_loan_balance);
        // Upper-cases the first character and lower-cases the rest, so a name stored in capitals
        // is shown as one capital followed by lower case.
        String display_name=staff_name.substring(0,1).toUpperCase() + staff_name.substring(1).toLowerCase();
        // The date goes through dt, so a stored yyyy-mm-dd value appears as dd/mm/yyyy.
        tv_loan_balance.setText("Dear "+  display_name +", Your loan balance is KES " + balance + ", Repay by " + dt(r_date)  +  ".") ;

        Button btn_repay=findViewById(R.id.btn_repay_loan);
        btn_repay.setOnClickListener(view -> {
            repay_amount=ed_repay_amount.getText().toString().trim();

            // Empty or non-numeric text becomes "0", so the check below shows the Amount Required
            // alert instead of letting parseDouble throw.
            if(repay_amount.trim().equalsIgnoreCase(""))
            {
                repay_amount="0";
            }
            if(!isStringNumeric(repay_amount))
            {
                repay_amount="0";
            }
            // A locale's decimal comma becomes the '.' that parseDouble reads.
            repay_amount=repay_amount.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
            // Only the exact text "0" counts as missing. "0.0" or "00" go on to be parsed and are
            // then stopped by the below-one check.
            if(repay_amount.equalsIgnoreCase("0"))
            {
                show_dialog("Lendwise Alert","Amount Required!");
            }
            else
            {
                // Worked example: with balance "200", typing "50" gives 50.0, which is not above
                // 200 and not below 1, so repay_loan(50.0) runs. Typing "250" gives the
                // greater-than-balance alert instead.
                Double loan_a=Double.parseDouble(repay_amount);
                Double loan_max=Double.parseDouble(balance);

                if(loan_a>loan_max)
                {
                    show_dialog("Lendwise Alert","Amount Repaid is greater than Loan Balance!");
                }
                else if(loan_a<1)
                {
                    // This branch also catches negative input, since isStringNumeric accepts a
                    // leading minus sign: "-5" parses to -5.0 and lands here.
                    show_dialog("Lendwise Alert","Minimum repayment amount is Kshs 100!");
                }
                else //proceed
                {
                    repay_loan(loan_a);
                }
            }

        });
    }


    BroadcastReceiver receiver;
    /**
     * Either broadcast sends the user to the login screen. This runs from onCreate and again from
     * onResume, and each call unregisters the receiver in the field before replacing it.
     */
    private void register_receiver()
    {
        unregister_receiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.weltetor.KASSSACCO.LOAN_APPLIED");
        filter.addAction("com.weltetor.KASSSACCO.LOAN_EXISTS");
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                go_home();
            }
        };
        registerReceiver(receiver,filter);
    }
    private void unregister_receiver()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The field keeps its reference after unregistering, so onStop after onPause
        // reaches this case, and the exception is ignored.
        try{
            if(receiver!=null)
            {
                unregisterReceiver(receiver);
            }
        }catch (IllegalArgumentException ex){}
    }
    @Override
    protected void onResume(){ register_receiver(); super.onResume();}
    @Override
    protected void onPause(){ unregister_receiver();super.onPause();}
    @Override
    protected void onStop() {unregister_receiver();super.onStop();}
    private void go_home()
    {
        Intent i=new Intent(getApplicationContext(), Login.class);
        // CLEAR_TOP finishes the activities stacked above an existing Login instead of piling a
        // new one on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Login receives the stored login ID and staff number as the "login" and "staff_no"
        // extras.
        String login_id=SharedPrefManager.getInstance(getApplicationContext()).getLoginID();
        String staff_no=SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber();
        i.putExtra("login",login_id);
        i.putExtra("staff_no",staff_no);
        startActivity(i);
    }
    private void repay_loan(Double loan_a)
    {
        // Confirmation step: the amount is shown in a title-less dialog, and the request is sent
        // only from its confirm button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = View.inflate(this, R.layout.dialog_layout_repay, null);
        dialog.setContentView(root);
        TextView dlg_loan_repay_amount=root.findViewById(R.id.dlg_loan_repay_amount);
        // Concatenating a Double prints a decimal point, so 50 shows as "50.0"; the same text is
        // sent as repay_amount.
        dlg_loan_repay_amount.setText(loan_a+"");

        root.findViewById(R.id.dlg_cancel_repay).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        root.findViewById(R.id.dlg_loan_repay).setOnClickListener(v -> {

            // Every request sends loan_type "1" and an empty repay_date, and a fresh JWT from
            // JwtHelper is made on each confirm tap.
            loan_type="1";
            String token= JwtHelper.createJWTToken();
            // Arguments are fixNoHttpResponseException false and port 443 for both HTTP and HTTPS.
            AsyncHttpClient client=new AsyncHttpClient(false,443,443);
            RequestParams params=new RequestParams();
            params.put("company",company);
            params.put("login",log_id);
            params.put("loan_type",loan_type);
            params.put("repay_date","");
            params.put("repay_amount",loan_a +"");
            params.put("device", Utils.deviceId(getApplicationContext()));
            params.put("token",token);

            dialog_1=ProgressDialog.show(RepayLoanActivity.this,  "Please Wait", "Processing ...");
            // The handler is created on the UI thread, so its callbacks run there and can dismiss
            // dialogs and start activities directly.
            client.post(Constants.LOAN_REPAY_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Any success status goes to Login; the response body is not read.
                    go_home();
                    dialog_1.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    dialog_1.dismiss();
                    // Every failure, including HTTP error statuses, gives the same Not Connected
                    // alert.
                    show_dialog("Lendwise Alert","Not Connected!");
                }
            });
        });
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The dialog is sized to its content and centred on screen.
        window.setGravity(Gravity.CENTER);

        dialog.show();
    }
    // digits, at least one, with an optional leading minus sign and at most one locale decimal
    // separator
    public static boolean isStringNumeric( String str )
    {
        DecimalFormatSymbols currentLocaleSymbols = DecimalFormatSymbols.getInstance();
        char localeMinusSign = currentLocaleSymbols.getMinusSign();

        // Example: "-" passes this test and the empty loop but fails the final digit check. ".5"
        // fails here because the separator may not come first.
        if ( !Character.isDigit( str.charAt( 0 ) ) && str.charAt( 0 ) != localeMinusSign ) return false;

        boolean isDecimalSeparatorFound = false;
        char localeDecimalSeparator = currentLocaleSymbols.getDecimalSeparator();

        for ( char c : str.substring( 1 ).toCharArray() )
        {
            if ( !Character.isDigit( c ) )
            {
                // A second separator, a minus sign after the first character, or any other
                // character rejects the string. For example, "1.2.3" fails on the second '.' in a
                // locale that uses '.'.
                if ( c == localeDecimalSeparator && !isDecimalSeparatorFound )
                {
                    isDecimalSeparatorFound = true;
                }
                else
                {
                    return false;
                }
            }
        }
        // Needed because the loop only checks characters after the first; if the first was the
        // minus sign, at least one digit is still required.
        return str.matches(".*\\d.*");
    }

    /**
     * Plain alert whose Ok button does nothing beyond closing it; back also closes it.
     */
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

    @Override
    public void onBackPressed() {
        // Back opens Home with the stored login ID and staff number as extras, and does not call
        // super to finish this activity.
        Intent i=new Intent(getApplicationContext(),Home.class);
        String login_id=SharedPrefManager.getInstance(getApplicationContext()).getLoginID();
        String staff_no=SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber();

        i.putExtra("login",login_id);
        i.putExtra("staff_no",staff_no);
        startActivity(i);
    }
}
