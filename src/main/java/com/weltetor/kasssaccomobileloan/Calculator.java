/*
 * Shows an explanatory text, rendered from a short HTML string, above a spinner with three loan
 * categories. The selection callbacks have empty bodies, so choosing a category changes only what
 * the spinner displays.
 */
package com.weltetor.kasssaccomobileloan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class Calculator extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    String[] loans = {"Normal loan", "School Fees", "Emergency loan"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        TextView det = findViewById(R.id.textViewcalculator);
        String info = "</center>The loan calculator is a feature thet allows you to calculate the amount you can borrow based on your current savings</center><br>";
        // Html.fromHtml turns the markup into styled text, and the br tag adds a line break after
        // the sentence.
        det.setText(Html.fromHtml(info));



        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        // Items follow the order of loans, and "Normal loan" is shown first by default.
        ArrayAdapter loanOpt = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, loans);
        loanOpt.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(loanOpt);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
