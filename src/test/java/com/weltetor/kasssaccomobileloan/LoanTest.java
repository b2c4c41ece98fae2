/*
 * Walks the loan-application form, the short form and the repayment screen. Each goes through its
 * validation alerts in the order the screens raise them, then through a confirmed request, after
 * which the server's outstanding_balance is checked. The German-locale steps show that an amount
 * typed with a comma is still read as a number and compared against the limits. The last test pins
 * isStringNumeric, which both activities expose with the same behaviour.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Applying for a loan on either form, and repaying it. */
public class LoanTest extends LenderTestBase {

    /**
     * The day-first format the screens use to show dates.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Logs in and goes Home, then taps the view with the given id there. */
    private Intent fromHome(String id, String password, int tap) throws Exception {
        // Returns the intent the tapped view started, or null when it started nothing.
        Home home = Robolectric.buildActivity(Home.class, logIn(id, password)).setup().get();
        home.findViewById(tap).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static Dialog confirmation(int button) throws InterruptedException {
        // The confirmation is a custom dialog with no android.R.id.message for dialogWith to read,
        // so it is detected by the presence of its button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(button) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void applyChecksTheAmountThenBooksTheConfirmedLoan() throws Exception {
        LoanInfoActivity info = Robolectric.buildActivity(LoanInfoActivity.class, fromHome("1", "jane2024", R.id.apply)).setup().get();
        info.findViewById(R.id.btn_request_loan).performClick();
        LoanApplyActivity apply = Robolectric.buildActivity(LoanApplyActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        Spinner types = apply.findViewById(R.id.sp_loan_types);
        // 4 = the "Please select" prompt plus three loan types; the count reaches 4 only once the
        // server's reply arrives.
        waitFor(() -> types.getCount() == 4);
        assertEquals("Please select", types.getItemAtPosition(0));
        EditText amount = apply.findViewById(R.id.edt_loan_amount);

        // The terms checkbox is checked before the loan type, so with nothing chosen the first
        // alert is about the terms.
        apply.btn_apply_loan.performClick();
        dialogWith("Please accept the terms & conditions!");
        ((CheckBox) apply.findViewById(R.id.cb_tc)).setChecked(true);
        apply.btn_apply_loan.performClick();
        dialogWith("Please select a Loan!");

        types.setSelection(1);
        waitFor(() -> apply.txt_loan_info.getText().length() > 0);
        // Choosing the first real type loads its terms. Every line ends in \r\n, including the
        // last one.
        assertEquals("Term: 7 days\r\nInterest rate: 5%\r\nMaximum Amount: 5000\r\nMinimum Amount: 500\r\n",
                apply.txt_loan_info.getText().toString());
        apply.btn_apply_loan.performClick();
        dialogWith("Amount Required!");
        // This type's bounds are 500 to 5000: 5001 is over the maximum and 499 under the minimum.
        amount.setText("5001");
        apply.btn_apply_loan.performClick();
        dialogWith("Amount Applied is greater than Maximum Allowed!");
        amount.setText("499");
        apply.btn_apply_loan.performClick();
        dialogWith("Amount Applied is lower than Minimum Allowed!");
        // Under Locale.GERMANY, "5000,5" is read as a number above 5000 rather than being
        // rejected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        amount.setText("5000,5");
        apply.btn_apply_loan.performClick();
        // Validation finishes inside the click, so the default locale can be restored before
        // waiting for the alert, and later steps run in the original locale.
        Locale.setDefault(locale);
        dialogWith("Amount Applied is greater than Maximum Allowed!");

        amount.setText("1000");
        apply.btn_apply_loan.performClick();
        Dialog confirm = confirmation(R.id.dlg_apply_loan);
        // The due date is today plus the chosen type's 7-day term.
        String due = LocalDate.now().plusDays(7).format(SHOWN);
        assertEquals("7 DAYS", text(confirm, R.id.dlg_loan_type_apply));
        assertEquals("1000", text(confirm, R.id.dlg_loan_type_amount));
        assertEquals(due, text(confirm, R.id.dlg_loan_type_date));
        confirm.findViewById(R.id.dlg_apply_loan).performClick();
        // 1000 at 5% interest gives 1000 + 50 = 1050 to repay, which the server stores as the new
        // balance.
        dialogWith("Your 7 DAYS loan of KES 1000 has been approved. Repay KES 1050 by");
        // Login starts 3 s after the approval; idleFor runs that delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1050", server.loanee("1").getString("outstanding_balance"));

        // Logging in again shows Home reading the new balance and due date back from the server.
        Home home = Robolectric.buildActivity(Home.class, logIn("1", "jane2024")).setup().get();
        TextView details = home.findViewById(R.id.txt_details);
        waitFor(() -> details.getText().toString().endsWith("Balance 1050 \nPlease repay by " + due));
    }

    @Test
    public void shortFormPostsAmountAndPeriodForTheStoredMember() throws Exception {
        logIn("1", "jane2024");
        // Apply has no member fields of its own; it uses the session that logIn left behind.
        Apply apply = Robolectric.buildActivity(Apply.class).setup().get();
        apply.sp_loan.setSelection(1);
        apply.edt_amount.setText("2000");
        apply.btn_apply_loan.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Position 1 on this spinner is a 15-day type, unlike position 1 on LoanApplyActivity;
        // 2000 becomes 2200 owed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your 15 DAYS loan of KES 2000 has been approved."));
        assertEquals("2200", server.loanee("1").getString("outstanding_balance"));
    }

    @Test
    public void repayChecksTheAmountThenLowersTheConfirmedBalance() throws Exception {
        // Loanee "2" is seeded owing 2200 with a repayment_date.
        String due = LocalDate.parse(server.loanee("2").getString("repayment_date")).format(SHOWN);
        RepayLoanActivity repay = Robolectric.buildActivity(RepayLoanActivity.class,
                fromHome("2", "peter2024", R.id.btn_repay)).setup().get();
        assertEquals("Dear Peter otieno, Your loan balance is KES 2200, Repay by " + due + ".",
                ((TextView) repay.findViewById(R.id.tv_loan_balance)).getText().toString());
        EditText amount = repay.findViewById(R.id.ed_repay_amount);
        // Full repayment is the default: the box holds the whole balance and can't be edited.
        assertEquals("2200", amount.getText().toString());
        assertFalse(amount.isEnabled());

        // Choosing partial empties the box and unlocks it.
        repay.findViewById(R.id.rb_partial).performClick();
        assertEquals("", amount.getText().toString());
        assertTrue(amount.isEnabled());
        repay.findViewById(R.id.btn_repay_loan).performClick();
        dialogWith("Amount Required!");
        // The checks run in this order: amount required, more than the balance, then below the 100
        // minimum. 2200.5 is just over the 2200 balance, and 0.5 is under 100.
        amount.setText("2200.5");
        repay.findViewById(R.id.btn_repay_loan).performClick();
        dialogWith("Amount Repaid is greater than Loan Balance!");
        amount.setText("0.5");
        repay.findViewById(R.id.btn_repay_loan).performClick();
        dialogWith("Minimum repayment amount is Kshs 100!");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        amount.setText("2200,5");
        repay.findViewById(R.id.btn_repay_loan).performClick();
        Locale.setDefault(locale);
        dialogWith("Amount Repaid is greater than Loan Balance!");

        amount.setText("500");
        repay.findViewById(R.id.btn_repay_loan).performClick();
        Dialog confirm = confirmation(R.id.dlg_loan_repay);
        // The confirmation shows the amount parsed as a double, so "500" appears as "500.0".
        assertEquals("500.0", text(confirm, R.id.dlg_loan_repay_amount));
        confirm.findViewById(R.id.dlg_loan_repay).performClick();
        Intent next = nextStarted(repay);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // 2200 - 500 = 1700 is the balance the server now holds.
        assertEquals("1700", server.loanee("2").getString("outstanding_balance"));

        repay.findViewById(R.id.rb_full).performClick();
        // Full refills the box from the 2200 balance the screen opened with, not the server's new
        // 1700.
        assertEquals("2200", amount.getText().toString());

        NotificationMessagesActivity messages = Robolectric.buildActivity(NotificationMessagesActivity.class).setup().get();
        RecyclerView list = messages.findViewById(R.id.rv_messages);
        // The messages load asynchronously; the test waits until the adapter holds two.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void amountsAreDigitsWithAtMostOneDecimalPoint() {
        // Accepted: plain digits, digits followed by a single point (with or without more digits
        // after it), and one leading minus.
        for (String good : new String[] {"1000", "12.5", "5.", "-5"}) {
            assertTrue(good, LoanApplyActivity.isStringNumeric(good));
            assertTrue(good, RepayLoanActivity.isStringNumeric(good));
        }
        // Rejected: a bare sign, a leading point, a second point, a comma, a letter, or a doubled
        // sign.
        for (String bad : new String[] {"-", ".5", "1.2.3", "1,000", "12a", "--5"}) {
            assertFalse(bad, LoanApplyActivity.isStringNumeric(bad));
            assertFalse(bad, RepayLoanActivity.isStringNumeric(bad));
        }
        // The empty string is rejected as well; only LoanApplyActivity is checked for it.
        assertFalse(LoanApplyActivity.isStringNumeric(""));
    }
}
