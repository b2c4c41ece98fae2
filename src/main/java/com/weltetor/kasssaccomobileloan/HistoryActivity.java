/*
 * Shows, as a list, a loan statement for the login passed in the intent. onCreate sets up the
 * RecyclerView with a single placeholder row, then prepareStatementData starts an asynchronous
 * POST to the statement endpoint and binds the list straight away, so the placeholder shows until
 * the reply arrives. The success callback refills the shared statementList with one
 * ClientStatement per entry that has a ctid and binds a fresh adapter; the failure callback only
 * shows an alert.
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

public class HistoryActivity extends AppCompatActivity {
    String login = "";
    private StatementAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Shared by the placeholder step, the adapters and the response callback; it is cleared and
     * refilled in place when the reply arrives.
     */
    private List<ClientStatement> statementList = new ArrayList<>();
    ProgressDialog dialog;


    /**
     * Up is handled by starting Home; this activity is not finished.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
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
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_statement);


        // Precondition: the launching intent carries a login extra, which is sent as the login
        // parameter of the statement request.
        login = getIntent().getExtras().getString("login");

        // Must run before the adapter is created, so that the first bind shows the placeholder
        // row.
        addPlaceholder();

        this.recyclerView = findViewById(R.id.rv_loan_statementt);

        mAdapter = new StatementAdapter(statementList);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        //adding divider
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        recyclerView.addItemDecoration(itemDecorator);
        //end adding divider
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        recyclerView.setAdapter(mAdapter);
        prepareStatementData();


    }

    // placeholder row shown while the statement is loading
    private void addPlaceholder() {
        // The seven arguments follow the same order as the rows built from the reply, so Fetching
        // and details sit where ctid and the date normally go.
        statementList.add(new ClientStatement("Fetching", "details", "c", "d", "e", "e", "e"));

    }

    private void prepareStatementData() {
        // get_statement returns as soon as the request is queued, so the rebinding below still
        // sees only the placeholder. The real rows are bound by the success callback.
        get_statement();

        mAdapter = new StatementAdapter(statementList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    private void get_statement() {
        // Uses port 80 for HTTP and 443 for HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("login", login);
        params.put("device", Utils.deviceId(this.getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());

        dialog = ProgressDialog.show(this, "Please Wait", "Processing ...");

        client.post(Constants.LOAN_STATEMENT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                try {
                    String response = new String(bytes, "UTF-8");

                    // Clearing before parsing means a reply that fails to parse leaves an empty
                    // list, which removes the placeholder.
                    statementList.clear();

                    // Wrapping the raw body lets a bare JSON array be read as a JSONObject. For
                    // example, a body holding an array of two objects, the first with ctid 7 and
                    // the second with only an error key, becomes an object whose statement key
                    // holds that two-element array.
                    String statement = "{\"statement\":" + response + "}";

                    try {
                        Double balance = 0.0;
                        JSONObject json = new JSONObject(statement);
                        JSONArray ordersArray = json.getJSONArray("statement");

                        for (int i1 = 0; i1 < ordersArray.length(); i1++) {

                            // Entries without ctid are skipped, so in the example above only the
                            // first becomes a row. Each kept entry must also have ctdate, remarks,
                            // trancode, trantype, debit and amount, or getString throws; the loop
                            // then stops and keeps the rows added so far.
                            if (ordersArray.getJSONObject(i1).has("ctid")) {
                                JSONObject c = ordersArray.getJSONObject(i1);

                                String ctid = c.getString("ctid");
                                String setup_date = c.getString("ctdate");


                                String trandesc = c.getString("remarks");

                                String trancode = c.getString("trancode");
                                String trantype = c.getString("trantype");

                                String debit = c.getString("debit");

                                String amount = c.getString("amount");

                                balance += c.optDouble("debit", 0);

                                // amount is passed for both of the last two fields.
                                statementList.add(new ClientStatement(ctid, setup_date, trandesc, trancode, trantype, amount, amount));
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();


                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A new adapter is bound even when parsing failed, so the list always shows the
                // state statementList is left in after the reply.
                mAdapter = new StatementAdapter(statementList);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                // Dismissed only after rebinding. onFailure dismisses it as well, so the progress
                // dialog closes on either outcome.
                dialog.dismiss();

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.dismiss();
                show_dialog("MICROLEND Alert", "Not Connected!");
            }
        });

    }

    private void show_dialog(String title, String msg) {

        // The empty Ok listener means both the button and Back simply close the alert.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HistoryActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        alertDialog.show();
    }
}
