/*
 * Checks the login screen's first step, the check of whether this device is registered, and the
 * log-in that follows. Each test seeds or changes the server's loanee records, builds Login, waits
 * until the reply has changed which controls show, and then checks the controls, the screen
 * started next and the saved session. The device's record picks the path: no record offers only
 * sign-up, status "2" goes straight to ChangePassword, and otherwise the password form shows with
 * the id number filled in.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The registration check and logging in. */
public class LoginTest extends LenderTestBase {

    @Test
    public void knownDeviceShowsThePasswordFormWithItsId() throws Exception {
        // Binding DEVICE to loanee 1 changes the live record, so the registration check finds that
        // loanee and answers with its id number and telephone.
        server.loanee("1").put("device", DEVICE);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The reply comes back after setup returns, so the checks wait until the password field
        // shows.
        waitFor(() -> login.password.getVisibility() == View.VISIBLE);
        assertEquals("23456781", login.username.getText().toString());
        assertEquals(View.VISIBLE, login.login.getVisibility());
        assertEquals(View.VISIBLE, login.forgot_password.getVisibility());
        assertEquals(View.GONE, login.signup.getVisibility());
        assertEquals("0712000001", SharedPrefManager.getInstance(login).getTelephone());
    }

    @Test
    public void unknownDeviceOffersOnlySignUp() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> login.signup.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.password.getVisibility());
        assertEquals(View.GONE, login.login.getVisibility());

        // Sign-up opens ForgotPassword rather than a screen of its own, marked by the "mode" extra
        // "signup".
        login.signup.performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPassword.class.getName(), next.getComponent().getClassName());
        assertEquals("signup", next.getStringExtra("mode"));
    }

    @Test
    public void deviceWithAnOtpOutstandingGoesToChangePassword() throws Exception {
        // Status "2" marks a loanee who still has to replace a one-time password: the app skips
        // the password form and opens ChangePassword with the id number as login, which it also
        // saves as the staff id.
        server.loanee("2").put("device", DEVICE).put("status", "2");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = nextStarted(login);
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
        assertEquals("23456782", next.getStringExtra("login"));
        assertEquals("23456782", SharedPrefManager.getInstance(login).getStaffID());
        assertEquals(View.GONE, login.password.getVisibility());
    }

    @Test
    public void logInSavesTheSessionAndOpensHome() throws Exception {
        // logIn returns the intent started after a successful log-in; its login extra is the
        // record id "2", while the staff id holds the id number "23456782".
        Intent next = logIn("2", "peter2024");
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("login"));
        SharedPrefManager session = SharedPrefManager.getInstance(null);
        assertEquals("2", session.getLoginID());
        assertEquals("23456782", session.getStaffID());
        assertEquals("PETER OTIENO", session.getStaffName());
        assertEquals("3", session.getCompanyID());
        assertEquals("2200", session.getBalance());
        // The seed's dates are counted from today when the server loads, so the expected date is
        // read from the live record instead of written out.
        assertEquals(server.loanee("2").getString("repayment_date"), session.getRepaymentDate());
        assertEquals("8000", session.getQualifyAmount());
        assertEquals("500", session.getMinimumAmount());
        assertEquals("1", session.getStatus());
        assertEquals("0", session.getDefaulter());
    }

    @Test
    public void wrongOrMissingPasswordIsRefused() throws Exception {
        server.loanee("1").put("device", DEVICE);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> login.password.getVisibility() == View.VISIBLE);

        // With the field empty the app refuses at once with its own dialog.
        login.login.performClick();
        assertEquals("PASSWORD REQUIRED!", dialogWith("REQUIRED"));

        login.password.setText("not-jane");
        login.login.performClick();
        assertTrue(dialogWith("Wrong password").startsWith(" Wrong password!"));
        // A refusal must start no screen and save no login id.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SharedPrefManager.getInstance(login).getLoginID());
    }
}
