/*
 * Lists the notification messages for the stored staff ID and lets a search box filter them.
 * onCreate wires messagesList into a MessagesAdapter and the RecyclerView. getMessages then
 * fetches the messages asynchronously, appends them to that same list and tells the adapter to
 * redraw. The search view created in onCreateOptionsMenu sends each typed or submitted query to
 * the adapter's filter. Back opens Login with the stored login ID and staff number as extras.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;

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

public class NotificationMessagesActivity extends AppCompatActivity {

    /**
     * Shared with mAdapter as its full list; getMessages appends to it in place, so the adapter
     * sees new rows without being handed a new list.
     */
    private List<Message> messagesList = new ArrayList<>();
    private RecyclerView recyclerView;
    private MessagesAdapter mAdapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_messages);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.title_activity_messages);
        recyclerView = findViewById(R.id.rv_messages);

        mAdapter = new MessagesAdapter(this, messagesList);

        // Tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));

        recyclerView.addItemDecoration(itemDecorator);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        getMessages();

    }

    /**
     * Sends the stored staff ID as login, with the device ID and a JWT, as a GET request. Failures
     * and retries do nothing, so the list stays as it was.
     */
    private void getMessages(){

        AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
        RequestParams params = new RequestParams();
        params.put("login", SharedPrefManager.getInstance(getApplicationContext()).getStaffID());

        params.put("device", Utils.deviceId(getApplicationContext()));
        params.put("token", JwtHelper.createJWTToken());
        client.get(Constants.NOTIFICATIONS_URL, params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String messages =  new String(response, "UTF-8");
                    // the server returns a bare array; wrap it so it can be read as an object
                    messages =  "{\"messages\":"+messages+"}";
                    try {
                        JSONObject json = new JSONObject(messages);

                        // A reply that is not a JSON array makes getJSONArray throw, and the catch
                        // redraws the unchanged list.
                        JSONArray jsonArray = json.getJSONArray("messages");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            // Entries without n_to are skipped. Any other missing key throws and
                            // ends the loop; the catch still announces the rows added before it.
                            if(jsonArray.getJSONObject(i).has("n_to")) {
                                JSONObject c = jsonArray.getJSONObject(i);
                                Message message =  new Message(c.getString("n_to"), c.getString("n_from"), c.getString("title"), c.getString("details"), c.getString("dt"), c.getString("id") );
                                // Rows are appended, so each call adds to whatever the list
                                // already holds.
                                messagesList.add(message);
                            }

                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        mAdapter.notifyDataSetChanged();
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting and every text change both run the filter, so results follow the typing;
        // returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                mAdapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed(){

        // Starts Login as a new activity rather than finishing this one.
        Intent i = new Intent(getApplicationContext(),Login.class); i.putExtra("login", SharedPrefManager.getInstance(getApplicationContext()).getLoginID());
        i.putExtra("staff_no", SharedPrefManager.getInstance(getApplicationContext()).getStaffNumber());
        startActivity(i);
    }
}
