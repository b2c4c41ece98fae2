/*
 * Checks that every activity in the manifest can be opened and resumed, that the terms screen
 * sends the user back to whichever screen opened it with that screen's extras, and the fixed
 * contents of the calculator and guarantorship screens. tapped and termsThenBack drive one hop
 * each: a click yields the intent that would start the next screen, and the test then builds that
 * screen from the intent by hand, since nothing starts it.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens; the terms, guarantorship and calculator screens, which need no server. */
public class ScreensTest extends LenderTestBase {

    @Test
    public void everyDeclaredScreenOpensWithItsCallersExtras() throws Exception {
        // Logging in first leaves a session behind for any screen that reads it.
        logIn("2", "peter2024");
        // One intent carries every extra the screens' callers pass, so any screen can be built
        // from it.
        Intent extras = new Intent().putExtra("login", "2").putExtra("company", "3").putExtra("loan_details", "")
                .putExtra("qualify_amount", "8000").putExtra("minimum_amount", "500").putExtra("balance", "2200")
                .putExtra("staff_name", "PETER OTIENO").putExtra("mode", "forgot").putExtra("activity", "home");
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count guards the loop: adding a screen to the manifest or removing one changes it,
        // and the change must be looked at here.
        assertEquals(15, screens.length);
        for (ActivityInfo screen : screens) {
            Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
            // new Intent(extras) copies the extras, so a screen that changes its intent cannot
            // affect the next one; the cast requires every declared screen to be an
            // AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, new Intent(extras)).setup().get();
            // The screen's class name is the failure message, naming the screen that did not reach
            // RESUMED.
            assertEquals(screen.name, Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        }
        // LoanInfoActivity, LoanApplyActivity and RepayLoanActivity each listen once
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.weltetor.KASSSACCO.LOAN_APPLIED")).size());
    }

    /**
     * Returns the intent the click would start, or null if the click starts nothing.
     */
    private static Intent tapped(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the terms with the intent, checks they show, presses Back; returns what Back starts. */
    private static Intent termsThenBack(Intent toTerms) {
        // The intent from the caller carries what the terms screen needs to send the user back.
        TCActivity terms = Robolectric.buildActivity(TCActivity.class, toTerms).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        // Exactly one view holding this text shows that the terms themselves were rendered.
        terms.getWindow().getDecorView().findViewsWithText(shown, "defaulters are referred to CRB", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        terms.onBackPressed();
        return shadowOf(terms).getNextStartedActivity();
    }

    @Test
    public void termsReturnToTheScreenThatOpenedThemWithItsExtras() throws Exception {
        Intent home = logIn("1", "jane2024");
        // On Home, btn_messages opens the terms, and Back from them leads to Home.
        Intent toTerms = tapped(Robolectric.buildActivity(Home.class, home).setup().get(), R.id.btn_messages);
        assertEquals(Home.class.getName(), termsThenBack(toTerms).getComponent().getClassName());

        Intent info = new Intent().putExtra("login", "1").putExtra("company", "3").putExtra("loan_details", "");
        toTerms = tapped(Robolectric.buildActivity(LoanInfoActivity.class, info).setup().get(), R.id.btn_tc_1);
        // Back must rebuild LoanInfoActivity's intent with its login, company and loan_details,
        // the empty loan_details included.
        Intent back = termsThenBack(toTerms);
        assertEquals(LoanInfoActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("login"));
        assertEquals("3", back.getStringExtra("company"));
        assertEquals("", back.getStringExtra("loan_details"));

        Intent apply = new Intent().putExtra("login", "1").putExtra("company", "3")
                .putExtra("qualify_amount", "5000").putExtra("minimum_amount", "500");
        toTerms = tapped(Robolectric.buildActivity(LoanApplyActivity.class, apply).setup().get(), R.id.btn_tc_2);
        TCActivity terms = Robolectric.buildActivity(TCActivity.class, toTerms).setup().get();
        // Here the Up arrow (android.R.id.home) is used instead of Back; it must also return to
        // LoanApplyActivity with its amounts.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        back = shadowOf(terms).getNextStartedActivity();
        assertEquals(LoanApplyActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("5000", back.getStringExtra("qualify_amount"));
        assertEquals("500", back.getStringExtra("minimum_amount"));
    }

    /**
     * Joins a spinner's items with ", " so a whole list is compared in one assertion; an empty
     * spinner gives "".
     */
    private static String entries(Activity activity, int spinner) {
        Spinner view = activity.findViewById(spinner);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < view.getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(view.getItemAtPosition(i));
        }
        return items.toString();
    }

    @Test
    public void calculatorShowsItsNoteAndLoanKinds() {
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        // The note is compared character for character, trailing newline included.
        assertEquals("The loan calculator is a feature thet allows you to calculate the amount you can borrow based on your current savings\n",
                ((TextView) calculator.findViewById(R.id.textViewcalculator)).getText().toString());
        assertEquals("Normal loan, School Fees, Emergency loan", entries(calculator, R.id.spinner));
    }

    @Test
    public void guarantorshipOffersItsLoans() {
        Accept_Guarantership screen = Robolectric.buildActivity(Accept_Guarantership.class).setup().get();
        // The three loans are fixed in the screen, which needs no server.
        assertEquals("Loan 7, Loan 15, Loan 30", entries(screen, R.id.spinnerAcceptGuaranter));
    }
}
