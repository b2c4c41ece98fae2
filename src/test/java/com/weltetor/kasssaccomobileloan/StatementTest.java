/*
 * Checks the statement as HistoryActivity and ClientStatementActivity list it, and the
 * notification list with its search filter, all for loanee 3. Each test builds a screen, waits for
 * the server's rows to reach its RecyclerView, and reads rows through row(), which forces a layout
 * first. The expected rows follow the seeded data: a loan of 2100 and a repayment of 950, dated 27
 * and 25 days before today.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The statement on both screens, and the notifications with their filter. */
public class StatementTest extends LenderTestBase {

    /** The texts of the row's views with these ids, joined by "|". */
    private static String row(RecyclerView list, int position, int... ids) {
        // A RecyclerView built under Robolectric has no size yet; measuring it and laying it out
        // at 480 by 2000 makes the layout manager bind rows, and without that findViewByPosition
        // would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View view = list.getLayoutManager().findViewByPosition(position);
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // Each id must name a TextView in the row's layout, or the cast fails.
            texts.append(texts.length() == 0 ? "" : "|").append(((TextView) view.findViewById(id)).getText());
        }
        return texts.toString();
    }

    @Test
    public void historyListsTheStatementRows() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, logIn("3", "mary2024")).setup().get();
        home.findViewById(R.id.btn_statement).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_loan_statementt);
        // The dialog closing marks the reply's arrival; counting rows earlier could see an empty
        // list.
        waitFor(() -> !history.dialog.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        // The seed's dates are counted from today when the server loads, so the expected dates are
        // counted the same way.
        assertEquals(LocalDate.now().minusDays(27) + "|LOAN|2100", row(list, 0, R.id.ct_date, R.id.ct_trantype, R.id.ct_amount));
        assertEquals(LocalDate.now().minusDays(25) + "|REPAYMENT|950", row(list, 1, R.id.ct_date, R.id.ct_trantype, R.id.ct_amount));
    }

    @Test
    public void clientStatementEndsWithTheBalanceAndTakesTaps() throws Exception {
        ClientStatementActivity statement = Robolectric.buildActivity(ClientStatementActivity.class,
                new Intent().putExtra("login", "3")).setup().get();
        RecyclerView list = statement.findViewById(R.id.rv_loan_statement);
        // This screen adds a balance row after the two statement rows, so three items mean the
        // reply has arrived.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The balance is the loan less the repayment, 2100 - 950 = 1150.0, in a row with an empty
        // type.
        assertEquals("Balance||1150.0", row(list, 2, R.id.ct_date, R.id.ct_trantype, R.id.ct_amount));

        long now = SystemClock.uptimeMillis();
        // The tap lands 5 pixels into row 1; no result is asserted, so the test only checks that
        // handling a row tap throws nothing.
        float y = list.getLayoutManager().findViewByPosition(1).getY() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void notificationsListWithTheirPrefixesAndFilterByText() throws Exception {
        logIn("3", "mary2024");
        NotificationMessagesActivity messages = Robolectric.buildActivity(NotificationMessagesActivity.class).setup().get();
        RecyclerView list = messages.findViewById(R.id.rv_messages);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The app adds the "TO: " and "FROM: " prefixes to the names the server sends.
        assertEquals("Loan overdue|TO: MARY AKINYI|FROM: KASSSACCO",
                row(list, 0, R.id.message_title, R.id.message_to, R.id.message_from));

        MessagesAdapter adapter = (MessagesAdapter) list.getAdapter();
        // searchView is private, so reflection reaches it.
        Field field = NotificationMessagesActivity.class.getDeclaredField("searchView");
        field.setAccessible(true);
        SearchView search = (SearchView) field.get(messages);
        // Only the repayment notification's text contains "950", so submitting the query filters
        // the list down to it.
        search.setQuery("950", true);
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("Repayment received", row(list, 0, R.id.message_title));
        // Clearing the query, even without submitting it, must bring both back.
        search.setQuery("", false);
        waitFor(() -> adapter.getItemCount() == 2);
    }
}
