/*
 * Runs Home with intents produced by a real login. The details text fills asynchronously from the
 * server. The apply button is gated on the loanee's balance and default state. The menu opens
 * ChangePassword or logs out. Tests edit the server's record between steps and drive lifecycle
 * calls to make Home fetch again.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home's details, its menu and its way to a loan. */
public class HomeTest extends LenderTestBase {

    /**
     * Home receives exactly the intent Login started, with the extras a real login hands it.
     */
    private Home home(String id, String password) throws Exception {
        return Robolectric.buildActivity(Home.class, logIn(id, password)).setup().get();
    }

    /**
     * Home fills the text only once its server reply arrives, so this waits for a non-empty value
     * before reading it.
     */
    private static String details(Home home) throws InterruptedException {
        TextView details = home.findViewById(R.id.txt_details);
        waitFor(() -> details.getText().length() > 0);
        return details.getText().toString();
    }

    @Test
    public void showsGreetingBalanceAndDueDateAndSendsTheDeviceToken() throws Exception {
        Intent loggedIn = logIn("2", "peter2024");
        // Changed after login but before Home starts, so the 1500 shown must come from Home's own
        // request, not from the login reply.
        server.loanee("2").put("outstanding_balance", "1500");
        // The record holds an ISO yyyy-MM-dd date, and Home shows it day first as dd/MM/yyyy.
        String due = LocalDate.parse(server.loanee("2").getString("repayment_date"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Keeping the controller lets later steps drive the lifecycle of this same Home.
        ActivityController<Home> shown = Robolectric.buildActivity(Home.class, loggedIn).setup();
        Home home = shown.get();
        assertEquals("Dear Peter otieno,\nWelcome to LENDWELL\nBalance 1500 \nPlease repay by " + due, details(home));
        // Home also caches the balance in SharedPrefManager.
        assertEquals("1500", SharedPrefManager.getInstance(home).getBalance());
        JSONObject peter = server.loanee("2");
        waitFor(() -> DEVICE.equals(peter.optString("fcm")));

        home.findViewById(R.id.apply).performClick();
        dialogWith("You have an outstanding loan balance!");

        server.loanee("2").put("outstanding_balance", "0.00");
        // Pausing and resuming makes Home fetch again and pick up the zero balance.
        shown.pause().resume();
        // Waiting on the cached balance, rather than on the text, before clicking shows that the
        // apply check reads this cached value; "0.00" counts as nothing owed.
        waitFor(() -> "0.00".equals(SharedPrefManager.getInstance(home).getBalance()));
        home.findViewById(R.id.apply).performClick();
        assertEquals(LoanInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shown.pause().stop().destroy();
        // After destroy, every receiver still registered for PAYMENT_RECEIVED is a
        // Payment_Received, so no other receiver outlives Home.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.weltetor.KASSSACCO.PAYMENT_RECEIVED")).stream().allMatch(r -> r instanceof Payment_Received));
    }

    @Test
    public void defaulterSeesTheWarningAndNoLoan() throws Exception {
        Home home = home("3", "mary2024");
        // Loanee "3" is seeded as a defaulter owing 1150.
        assertTrue(details(home).contains("You have defaulted your loan of 1150!"));
        home.findViewById(R.id.apply).performClick();
        dialogWith("You have a defaulted loan!");
    }

    @Test
    public void menuChangesPasswordOrLogsOut() throws Exception {
        Home home = home("1", "jane2024");
        shadowOf(home).clickMenuItem(R.id.nav_change_password);
        assertEquals(ChangePassword.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.nav_logout);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK together with Home finishing means Back after logout can't return to the
        // signed-in screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void applyShowsWhatOneQualifiesForAndTheLoansAvailable() throws Exception {
        Home home = home("1", "jane2024");
        home.findViewById(R.id.apply).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoanInfoActivity.class.getName(), next.getComponent().getClassName());

        // The qualify line is read right after setup, so it comes from the intent Home built; the
        // loan list arrives later from the server and is waited for.
        LoanInfoActivity info = Robolectric.buildActivity(LoanInfoActivity.class, next).setup().get();
        assertEquals("You qualify for an instant loan of up to KSH 5000",
                ((TextView) info.findViewById(R.id.txt_qualify)).getText().toString());
        waitFor(() -> info.txt_loan_details.getText().toString().contains("30 DAYS: repay within 30 days, interest 15%"));
    }
}
