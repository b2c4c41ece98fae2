/*
 * Every test class extends this base, so its @Before runs before each test. The static helpers
 * turn the app's asynchronous requests into blocking steps by idling the main looper in a polling
 * loop. waitFor is the foundation, and nextStarted, dialogWith and logIn all build on it. Each
 * throws AssertionError after 10 s of real time rather than hanging.
 */
package com.weltetor.kasssaccomobileloan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import lender.LenderServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the lender's server replacement once on the port of Constants.BASE_URL, puts its state
 * back to the seed before each test, and gives each test a fresh process's session store and this
 * device's ANDROID_ID, with the SMS permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LenderTestBase {

    /**
     * A 16-hex-digit value, the form ANDROID_ID takes; tests compare it with what the server
     * stored.
     */
    static final String DEVICE = "5e1d2c3b4a596877";
    /**
     * Static so one server outlives the per-method test instances JUnit creates; nothing stops it,
     * so it keeps its port for the whole JVM.
     */
    static LenderServer server;

    @Before
    public void freshState() throws Exception {
        if (server == null) {
            server = new LenderServer(new File("stubs/server/lender-data.json"));
            // The port is read from Constants.BASE_URL, so the app's own requests reach this
            // server.
            server.start(new URL(Constants.BASE_URL).getPort());
        }
        // Runs before every test, including the first, so changes a test makes to the live records
        // never reach the next test.
        server.reset();
        // Nulling the static singleton makes SharedPrefManager.getInstance build a new store. This
        // depends on the field being called mInstance and being static.
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        // Granted so the SMS receiver and any runtime permission checks go ahead without
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS);
    }

    /** Idles the main looper, where the async HTTP replies land, until done or 10 s pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock: idle() runs only tasks already
        // due, so posts delayed in time still need idleFor.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The short sleep gives the server and HTTP threads time to post a reply before the
            // next idle.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the get below still returns it and removes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for a shown alert whose message holds the text, and returns the whole message. */
    static String dialogWith(String text) throws InterruptedException {
        // message() reads the latest dialog again, so if a newer alert appeared between the two
        // reads, the newer message is returned.
        waitFor(() -> message().contains(text));
        return message();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" for no dialog, a progress dialog, a dismissed one, or a custom layout without
        // android.R.id.message, so waitFor keeps polling past loading spinners.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()
                || dialog.findViewById(android.R.id.message) == null) {
            return "";
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs the loanee in through Login on this device, as a member would; returns what Login opens. */
    static Intent logIn(String id, String password) throws Exception {
        // The device is bound before Login starts, so Login's first request already finds this
        // device on the record.
        server.loanee(id).put("device", DEVICE);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> login.password.getVisibility() == View.VISIBLE);
        login.password.setText(password);
        login.login.performClick();
        return nextStarted(login);
    }
}
