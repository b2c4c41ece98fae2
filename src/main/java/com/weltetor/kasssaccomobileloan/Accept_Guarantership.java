/*
 * Shows a screen whose spinner lists the three fixed labels in loans. Both selection callbacks
 * have empty bodies, so picking an item only changes what the spinner displays.
 */
package com.weltetor.kasssaccomobileloan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Accept_Guarantership extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    String[] loans = {"Loan 7", "Loan 15", "Loan 30"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept__guarantership);
        Spinner apply = findViewById(R.id.spinnerAcceptGuaranter);
        // The activity must implement both callbacks below to be registered as the listener.
        apply.setOnItemSelectedListener(this);
        // One layout serves both the closed spinner and its drop-down rows. Items appear in array
        // order, and the first is selected by default.
        ArrayAdapter amount = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, loans);
        amount.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        apply.setAdapter(amount);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
