/*
 * Shows a member's statement as a list. onCreate reads the login ID from the launching intent and
 * seeds the list with one placeholder row. It then binds a RecyclerView to a StatementAdapter over
 * statementList and calls prepareStatementData, which starts the request. The success callback
 * clears the shared list and adds one row per array element that has a ctid, summing debit minus
 * credit. It then appends a Balance row and rebinds the adapter. Both the up arrow and the back
 * button open Home; only the back button passes login and staff number extras.
 */
package com.weltetor.kasssaccomobileloan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.weltetor.kasssaccomobileloan.utils.JwtHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientStatementActivity extends AppCompatActivity {

    ProgressDialog dialog;
    private RecyclerView recyclerView;
    private StatementAdapter mAdapter;

    /**
     * Every adapter created here wraps this one list, and the network callback changes it in
     * place.
     */
    private List<ClientStatement> statementList = new ArrayList<>();
    String login = "";


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void goHome() {
        Intent i = new Intent(getApplicationContext(), Home.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_statement);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.title_activity_statement);

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a login extra.
        login = extras.getString("login");

        // The placeholder is added before the adapter is built, so the list is not empty while the
        // request runs.
        addPlaceholder();
        recyclerView = findViewById(R.id.rv_loan_statement);

        mAdapter = new StatementAdapter(statementList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        recyclerView.addItemDecoration(itemDecorator);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                ClientStatement clt = statementList.get(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        prepareStatementData();
    }

    // Placeholder row shown until the statement has been loaded
    private void addPlaceholder() {
        statementList.add(new ClientStatement("Fetching", "details", "c", "d", "e", "e", "e"));
    }


    private void prepareStatementData() {
        // get_statement only starts the asynchronous post. The rebind below therefore runs at once
        // and still shows the placeholder, and the real rows arrive later in the callback.
        get_statement();
        mAdapter = new StatementAdapter(statementList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void get_statement() {
        AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
        RequestParams params = new RequestParams();
        params.put("login", login);
        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());


        // The dialog is tied to this activity and is dismissed in both callbacks.
        dialog = ProgressDialog.show(this, "Please Wait", "Processing ...");

        client.post(Constants.LOAN_STATEMENT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The sum starts at 0.0, so a reply with no usable rows still produces a Balance
                // row reading 0.0.
                Double balance = 0.0;
                try {
                    String response = new String(responseBody, "UTF-8");

                    // Clearing also removes the placeholder. If parsing fails partway, the rows
                    // added so far stay and the Balance row follows them.
                    statementList.clear();
                    // The reply must be a bare JSON array. Wrapping it turns, for example, [{...}]
                    // into {"statement":[{...}]} so getJSONArray can read it; any other reply
                    // makes getJSONArray throw.
                    String res = "{\"statement\":"+response+"}";
                    try {
                        JSONObject obj = new JSONObject(res);
                        JSONArray m_jArry = obj.getJSONArray("statement");

                        for (int i = 0; i < m_jArry.length(); i++) {
                            // Elements without a ctid key are skipped and add nothing to the
                            // balance.
                            if (m_jArry.getJSONObject(i).has("ctid")) {
                                JSONObject jo_inside = m_jArry.getJSONObject(i);

                                // getString throws when any of these seven keys is missing, which
                                // abandons the remaining elements.
                                String ctid = jo_inside.getString("ctid");
                                String ctdate = jo_inside.getString("ctdate");
                                String remarks = jo_inside.getString("remarks");
                                String trancode = jo_inside.getString("trancode");
                                String trantype = jo_inside.getString("trantype");
                                String debit = jo_inside.getString("debit");
                                String credit = jo_inside.getString("credit");

                                // balance is the sum of debit minus credit. For example, debits
                                // 500 and 0 with credits 0 and 200 give 300.0. A null, empty or
                                // non-numeric amount counts as 0.
                                balance += jo_inside.optDouble("debit", 0) - jo_inside.optDouble("credit", 0);

                                statementList.add(new ClientStatement(ctid, ctdate, remarks, trancode, trantype, debit, credit));


                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The Balance row is always appended. balance+"" uses Double's text form, so a
                // balance of 300 shows as "300.0".
                statementList.add(new ClientStatement("Balance", "Balance", "", "", "", balance+"", ""));
                // A new adapter over the same list makes the RecyclerView redraw with the updated
                // rows.
                mAdapter = new StatementAdapter(statementList);
                recyclerView.setAdapter(mAdapter);

                mAdapter.notifyDataSetChanged();


                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure no rows change, so the placeholder row stays visible behind the
                // alert.
                dialog.dismiss();
                show_dialog("NORTHWIND Alert", "Not Connected!");
            }
        });

    }

    /**
     * Builds a cancelable alert with one Ok button that dismisses it through the default
     * neutral-button behavior.
     */
    private void show_dialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ClientStatementActivity.this);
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

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), Home.class);
        i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());
        startActivity(i);
    }
}
