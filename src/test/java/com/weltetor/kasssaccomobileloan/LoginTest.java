package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends LenderTestBase {

    @Test
    public void knownDeviceShowsThePasswordForm() throws Exception {
        server.loanee("1").put("device", DEVICE);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> login.findViewById(R.id.edt_password).getVisibility() == View.VISIBLE);
        assertEquals("23456781", login.username.getText().toString());
        assertEquals(View.GONE, login.signup.getVisibility());
    }
}
