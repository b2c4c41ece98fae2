/*
 * Drives the account screens against the server replacement. Each test fills a screen's EditTexts,
 * clicks its button, waits for the server's alert through dialogWith, then checks the activity
 * started next and the loanee record the server holds. ForgotPassword serves activation in
 * "signup" mode and password reset in "forgot" mode. The OTP it issues becomes the stored passwd,
 * which is why later steps log in with that value. Every test relies on LenderTestBase resetting
 * the server and the session store first.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Activating an account, a forgotten password, changing it, signing up. */
public class AccountTest extends LenderTestBase {

    /**
     * A fresh activity is built on every call, so fields left over from an earlier request never
     * carry into the next one. The click only sends the request, and callers wait for the reply.
     */
    private ForgotPassword requestOtp(String mode, String id, String phone) {
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class,
                new Intent().putExtra("mode", mode)).setup().get();
        ((EditText) screen.findViewById(R.id.edt_id)).setText(id);
        ((EditText) screen.findViewById(R.id.edt_phone)).setText(phone);
        screen.signup.performClick();
        return screen;
    }

    /** Login follows the server's answer after 3 s. */
    private static void assertLoginFollows(Activity screen) {
        // idleFor advances Robolectric's scheduler clock by 3 s and runs the work due by then,
        // which fires the delayed start of Login without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private ChangePassword changePassword(String old, String fresh, String verify) {
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_password)).setText(old);
        ((EditText) screen.findViewById(R.id.edt_new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.edt_verify_password)).setText(verify);
        screen.signup.performClick();
        return screen;
    }

    @Test
    public void activateSendsAnOtpAndBindsTheDevice() throws Exception {
        // Activation stores the requesting device, read from the ANDROID_ID that LenderTestBase
        // sets, so DEVICE is what must appear in the record.
        ForgotPassword screen = requestOtp("signup", "23456784", "0712000004");
        dialogWith("A one time password(OTP) has been sent via SMS.");
        assertLoginFollows(screen);
        assertEquals(DEVICE, server.loanee("4").getString("device"));
        assertEquals("2", server.loanee("4").getString("status"));
        assertEquals("1", server.loanee("4").getString("otp"));

        // These cases never wait for Login, since an error alert starts nothing. Each expected
        // message differs from the one before it, so a stale alert can't satisfy the next
        // dialogWith.
        requestOtp("signup", "99999999", "0700000000");
        dialogWith("Your account does not exist.");
        // An empty id gets its own message instead of the "does not exist" one.
        requestOtp("signup", "", "0700000000");
        dialogWith("LOGIN ID REQUIRED!");
        requestOtp("signup", "23456785", "0712000005");
        dialogWith("You don't have an approved loan limit.");
    }

    @Test
    public void forgotPasswordGivesAnOtpThatLeadsToChangePassword() throws Exception {
        ForgotPassword screen = requestOtp("forgot", "23456781", "0712000001");
        dialogWith("A one time password(OTP) has been sent via SMS.");
        assertLoginFollows(screen);
        // A reset leaves loanee "1" at status "1" and replaces the password with the OTP. That is
        // why logging in with the stored passwd lands on ChangePassword instead of Home.
        assertEquals("1", server.loanee("1").getString("status"));

        Intent next = logIn("1", server.loanee("1").getString("passwd"));
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());

        // The reset puts loanee "4" back to its seed, where it was never activated, so it can't
        // request a password reset.
        requestOtp("forgot", "23456784", "0712000004");
        dialogWith("Your account has not been activated.");
    }

    @Test
    public void changePasswordWithTheOtpSetsANewOne() throws Exception {
        // Puts loanee "1" straight into the post-OTP state, bound to DEVICE with otp "1", without
        // going through ForgotPassword.
        server.loanee("1").put("device", DEVICE).put("status", "2").put("passwd", "4321").put("otp", "1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With this state, Login moves on without any password being typed. Waiting for it to do
        // so lets it load the member's id and phone, which ChangePassword then shows.
        nextStarted(login);

        ChangePassword screen = changePassword("4321", "jane-new", "jane-other");
        dialogWith("Your new password is not the same as the verify password!");
        assertEquals("23456781", ((EditText) screen.findViewById(R.id.edt_id)).getText().toString());
        assertEquals("0712000001", ((EditText) screen.findViewById(R.id.edt_phone)).getText().toString());
        // Each failing call changes one thing from the good case: the first had matching old
        // password but mismatched new ones, this one has matching new ones but a wrong old
        // password.
        changePassword("1111", "jane-new", "jane-new");
        dialogWith("Your old password is incorrect!");

        screen = changePassword("4321", "jane-new", "jane-new");
        dialogWith("Your password has been changed.");
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", server.loanee("1").getString("status"));
        // Reaching Home with the new password, rather than ChangePassword, shows the OTP state was
        // cleared along with the password change.
        assertEquals(Home.class.getName(), logIn("1", "jane-new").getComponent().getClassName());
    }

    @Test
    public void signUpRegistersThisDeviceForAPasswordChange() throws Exception {
        Robolectric.buildActivity(Login.class).setup();
        Sign_Up screen = Robolectric.buildActivity(Sign_Up.class).setup().get();
        // fields and values are parallel arrays; the text at index i goes into the view at index
        // i.
        int[] fields = {R.id.edt_id, R.id.edt_phone, R.id.edt_name, R.id.edt_company, R.id.edt_emaill,
                R.id.edt_staff_no, R.id.edt_dob};
        String[] values = {"30000001", "0722000009", "ANN NJERI", "KASSSACCO", "ann@example.org", "KS009", "1990-02-03"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.signup.performClick();
        dialogWith("A OTP has been sent via SMS.");
        assertLoginFollows(screen);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(ChangePassword.class.getName(), nextStarted(login).getComponent().getClassName());
        // The new record is keyed by the typed id, "30000001", rather than a short seed number,
        // and its passwd holds the OTP sent.
        String otp = server.loanee("30000001").getString("passwd");
        changePassword(otp, "ann-pass", "ann-pass");
        dialogWith("Your password has been changed.");

        // Clicking the same Sign_Up again, with its fields still filled in, submits the same id a
        // second time.
        screen.signup.performClick();
        dialogWith("Your account already exists.");
    }
}
