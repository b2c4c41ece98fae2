/*
 * Checks the app's device-facing parts without a screen flow in front of them. A broadcast
 * SMS_RECEIVED intent built from hand-made PDUs must open Login only when the joined text names
 * the lender. A push-token refresh must store the token, announce it locally and upload it.
 * CommonUtilities must report the ANDROID_ID and connectivity that the shadows are set to. The
 * main looper is idled after each broadcast or service start because receivers and HTTP replies
 * run on it.
 */
package com.weltetor.kasssaccomobileloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.telephony.GsmAlphabet;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SMS receiver, the push-token service and the phone helpers. */
public class DeviceTest extends LenderTestBase {

    /** An SMS-DELIVER PDU from +254700000001 with the text in the GSM 7-bit alphabet. */
    private static byte[] pdu(String text) throws Exception {
        // Fields go in SMS-DELIVER order with the body last. The sender and the other fixed bytes
        // are identical for every part, so all parts look like one sender's message.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                                // no SMSC address
        pdu.write(0x04);                                                // SMS-DELIVER
        pdu.write(12);                                                  // sender: 12 digits,
        pdu.write(0x91);                                                // international
        pdu.write(new byte[] {0x52, 0x74, 0x00, 0x00, 0x00, 0x10}, 0, 6);
        pdu.write(0x00);                                                // protocol id
        pdu.write(0x00);                                                // 7-bit alphabet
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The packed result's first byte serves as the PDU's user-data length, so no separate
        // length field is written. Characters outside the GSM alphabet make this call throw.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);          // septet count first
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /**
     * One PDU per part in the "pdus" extra, the way a multi-part message arrives; "3gpp" tells
     * SmsMessage.createFromPdu how to parse them.
     */
    private static Intent sms(String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(parts[i]);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    @Test
    public void anSmsNamingTheLenderOpensLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lender's name is split across the two parts, so Login opens only if the receiver
        // joins the bodies before matching.
        app.sendBroadcast(sms("Your loan from LITTLE PESA", " LIMITED is ready."));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The extras are present but empty strings, not missing.
        assertEquals("", next.getStringExtra("login"));
        assertEquals("", next.getStringExtra("staff_no"));
        // NEW_TASK is required because the start comes from a receiver's context, which is not an
        // activity.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        app.sendBroadcast(sms("Lunch at one?"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity removed the earlier intent, so null here means the unrelated text
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefreshedTokenIsStoredAnnouncedAndSent() throws Exception {
        // Logging in first puts loanee "3" into the session, which tells the service whose record
        // to update.
        logIn("3", "mary2024");
        Application app = RuntimeEnvironment.getApplication();
        boolean[] announced = {false};
        // The flag is a one-element array because the anonymous receiver can only capture
        // effectively final locals.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = true;
            }
        }, new IntentFilter("KASSSACCO"));

        // create() followed by startCommand runs the service the way the platform does on a
        // token-refresh event.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String token = SharedPrefManager.getInstance(app).getDeviceToken();
        assertNotNull(token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertTrue(announced[0]);
        JSONObject mary = server.loanee("3");
        // The upload is asynchronous, so the test polls the record until its fcm field matches.
        // The captured JSONObject is the server's live record, so the polling sees later changes
        // to it.
        waitFor(() -> token.equals(mary.optString("fcm")));
    }

    @Test
    public void onlineOnWifiOrMobileAndTheDeviceIdIsAndroidId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getImei yields the ANDROID_ID that LenderTestBase set, so it matches DEVICE.
        assertEquals(DEVICE, CommonUtilities.getImei(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Each type in turn is made the connected active network; either one alone counts as
            // online.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(CommonUtilities.isConnectingToInternet(app));
        }
        // Having no active network at all counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(CommonUtilities.isConnectingToInternet(app));

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Login checks connectivity as it starts and shows its offline alert straight away.
        dialogWith("You are not connected to the internet!1");
        // A short real wait followed by an idle lets any pending work finish; both the password
        // field and the sign-up button must then still be hidden.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, login.signup.getVisibility());
        assertEquals(View.GONE, login.password.getVisibility());
    }
}
