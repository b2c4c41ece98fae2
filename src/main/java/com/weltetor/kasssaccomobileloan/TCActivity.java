/*
 * Shows a static layout whose action-bar Up arrow takes the same path as the Back key.
 * onBackPressed reads the caller tag from the "activity" extra, picks the screen to start, and
 * copies every extra it received onto the new intent, so that screen can rebuild its state.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the loan terms and conditions. Home ("home"), LoanInfoActivity ("info") and
 * LoanApplyActivity ("apply") open it with their name in the "activity" extra, and Back or Up
 * returns to that screen with the extras this one was given.
 */
public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_tc);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        String activity = getIntent().getStringExtra("activity");
        // Home is the fallback for a missing, null or unrecognised tag; equalsIgnoreCase also
        // accepts "INFO" or "Apply".
        Class<?> target = Home.class;
        if ("info".equalsIgnoreCase(activity)) {
            target = LoanInfoActivity.class;
        } else if ("apply".equalsIgnoreCase(activity)) {
            target = LoanApplyActivity.class;
        }

        Intent i = new Intent(getApplicationContext(), target);
        // putExtras(Intent) copies all of this intent's extras, including "activity" itself, onto
        // the target's intent.
        i.putExtras(getIntent());
        // finish() is never called here, so this screen stays in the back stack beneath the one it
        // starts.
        startActivity(i);
    }
}
