/*
 * Base class that gives each job test a fresh local server and an app wired to it. Before each
 * test it starts PelladexServer on a free port with data from a JSON file. It then stores the
 * server's URL as the app's server setting and builds the AndroidSystem that runs the listed
 * services. After each test it stops that server. The helpers drive a standard login through
 * AuthService and run the app until a condition holds. Smaller helpers tap, type into and read
 * errors from views, and press dialog buttons.
 */
package com.pelladex.client;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelladex.client.media.PlayerService;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.service.branding.BrandingService;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.host.AndroidSystem;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Base of the job tests: the server replacement on 127.0.0.1 at a free port, the app's server
 * setting pointed at it, and the system part that runs the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * Replaced before each test; its URL is the one the settings point at.
     */
    protected PelladexServer mServer;
    protected PelladexApplication mApplication;
    /**
     * Runs the services and the main looper; waitFor and getService go through it.
     */
    protected AndroidSystem mSystem;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port; the data file path is relative to the test's working
        // directory.
        mServer = PelladexServer.start(0, new File("stubs/server/data.json"));
        mApplication = (PelladexApplication) RuntimeEnvironment.getApplication();
        // Set before the services are built and before any login, so every request in the test
        // goes to this server.
        mApplication.getSettings().setServerName(mServer.getUrl());
        mSystem = new AndroidSystem(AuthService.class, UserAccountService.class, BrandingService.class,
                PlayerService.class);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Logs in through the app's AuthService, as the login screen does. */
    protected void login(String userName, String password) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still needs to hand back the code.
        final PelladexResponseCode[] result = new PelladexResponseCode[1];
        AuthService service = mSystem.getService(AuthService.class);
        // Only the standard-login result matters here; the other callbacks are left empty.
        service.setCallback(new AuthService.Callback() {
            public void onServerDataFetched(PelladexResponseCode code) {
            }

            public void onStandardLoginCompleted(PelladexResponseCode code) {
                result[0] = code;
            }

            public void onOAuthLoginCompleted(PelladexResponseCode code) {
            }
        });
        service.standardLogin(new AuthData(userName, password, "sql", "en"));
        // The callback arrives from the service's work, so the app must keep running until it sets
        // the code, up to the 15 s limit.
        waitFor(() -> result[0] != null);
        // Clears the callback so later service events cannot write into this finished login.
        service.setCallback(null);
        assertEquals(PelladexResponseCode.SUCCESS, result[0]);
    }

    /** Runs the app (main looper, services, background threads) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" if the condition is still false after 15000 ms of running the
        // app.
        assertTrue("timed out", mSystem.waitFor(condition, 15000));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The error text set on the TextView, or null if none is shown.
     */
    protected static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Presses a shown AlertDialog-based dialog fragment's button (AlertDialog.BUTTON_*). */
    protected static void press(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
    }
}
