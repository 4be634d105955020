/*
 * Drives the Login activity under Robolectric against the stub server. signIn opens Login with a
 * SoftErrors "DataObj" extra, checks that the form and its message are shown, types a user name
 * and password and clicks the button. It does not wait for the reply: each test then uses
 * StubServer.next for the screen the app starts. setUp must run first, so that the server is
 * running and requests reach it before any activity is built.
 */
package com.lorlerix.iptv;

import static com.lorlerix.iptv.StubServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import Models.SoftErrors;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import helpers.SmartHelper;

/** J8: sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The application context, read in setUp, used to build the sign-in intent and to read saved
     * preferences.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Passing 0 skips probing for a running server and lets the launched one pick its port;
        // later calls reuse the first port for the whole JVM.
        StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    private Login signIn(String deviceId) {
        // The device id is written before the activity is built, so it is in place for the screen
        // and its requests.
        StubServer.setDeviceId(deviceId);
        SoftErrors err = new SoftErrors();
        err.setMessage("Please sign in");
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class).putExtra("DataObj", err)).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.formGroup).getVisibility());
        assertEquals("Please sign in", text(login, R.id.errorMessage));
        ((EditText) login.findViewById(R.id.userName)).setText("viewer");
        ((EditText) login.findViewById(R.id.userPassword)).setText("secret");
        // The click sends the sign-in request; the result arrives later on the main looper.
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void signInOpensHomeThenShowsTheAccountAndLogsOut() throws Exception {
        // Registered as active, not expired and without error, with listType 0, which leads to
        // Home rather than SubMenu.
        StubServer.register("login-dev-1", true, false, false, 0);
        signIn("login-dev-1");
        StubServer.next(Home.class);
        // The user id comes from the settings saved during sign-in; the expected label is built
        // from it.
        int userId = SmartHelper.loadAppSettings().getUserId();

        // Without a "DataObj" extra, Login shows the account labels instead of the form.
        Login account = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, account.findViewById(R.id.lblGroup).getVisibility());
        assertEquals("Version 1.0\n\n", text(account, R.id.appVersion));
        assertEquals("User Id:\t514-" + userId, text(account, R.id.customerId));
        // The app id is the device id in upper case: "login-dev-1" becomes "LOGIN-DEV-1".
        assertEquals("App Id:\tLOGIN-DEV-1", text(account, R.id.appId));
        assertEquals("Name:\tTest Viewer", text(account, R.id.boxName));

        // After logout, the saved settings must be gone, the saved preferences empty and Home
        // started.
        account.logout(null);
        assertNull(SmartHelper.loadAppSettings());
        assertEquals("", SmartHelper.GetSavedPreffs(app));
        Intent home = shadowOf(account).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void failedSignInShowsTheServersReason() throws Exception {
        // "login-dev-2" is never registered, so the server refuses it and its reason is shown on
        // the message screen.
        signIn("login-dev-2");
        ActivationMessage message = StubServer.next(ActivationMessage.class);
        assertEquals(app.getString(R.string.auth_error_subject), text(message, R.id.Subject));
        assertEquals("Device is not registered.", text(message, R.id.MessageTxt));
    }

    @Test
    public void actionBarUpGoesHome() {
        StubServer.setDeviceId("login-dev-3");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A RoboMenuItem with android.R.id.home stands in for the action bar's up button.
        login.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
