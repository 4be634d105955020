/*
 * Covers startup from the launcher's Splash screen through authorization. launch sets the device
 * id, checks that the launcher intent names Splash and builds it. Each test registers the device,
 * or leaves it unknown, with flags for active, expired, error and list type. StubServer.next then
 * checks which screen the app opens: Home, SubMenu, or ActivationMessage with a subject and text
 * for each failure. After a successful start the tests also check what was stored in DbHelper,
 * SmartHelper and the application object.
 */
package com.lorlerix.iptv;

import static com.lorlerix.iptv.StubServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import helpers.DbHelper;
import helpers.SmartHelper;

/** J1: startup and authorization. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    private Splash launch(String deviceId) {
        StubServer.setDeviceId(deviceId);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher entry is Splash before it is built directly.
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Splash.class, launch).setup().get();
    }

    @Test
    public void launcherStartsSplashWithDeviceIdAndVersion() {
        Splash splash = launch("start-dev-1");
        // Splash shows the id as given, in lower case, unlike the message screen's upper case.
        assertEquals("Device Id: start-dev-1", text(splash, R.id.deviceId));
        assertEquals("version 1.0", text(splash, R.id.versionNo));
    }

    @Test
    public void registeredDeviceIsAuthorizedAndOpensHomeWithItsData() throws Exception {
        StubServer.register("start-dev-2", true, false, false, 0);
        Splash splash = launch("start-dev-2");
        Home home = StubServer.next(Home.class);
        // Splash must finish once it has opened Home.
        assertTrue(splash.isFinishing());
        // The IP line is filled by a separate reply that can arrive after Home starts, so the test
        // waits for it.
        StubServer.waitFor(() -> text(splash, R.id.ipTxt).length() > 0);
        assertEquals("Ip Address: 127.0.0.1", text(splash, R.id.ipTxt));

        DbHelper db = new DbHelper(app);
        // The "%" filter, sorted by number, returns every stored channel: 8 from the stub data.
        assertEquals(8, db.getAllChannels("number ASC", "%").size());
        assertEquals("Live TV", db.getGenreList("0").get(0).getLabel());
        // Each of these genre ids must appear in Home's menu.
        for (int genre : new int[]{101, 102, 201, 202, 301, 401})
            assertTrue(home._menu.stream().anyMatch(g -> g.getID() == genre));
        assertTrue(SmartHelper.loadAppSettings().getUserId() > 1000);
        assertFalse(SmartHelper.GetSavedPreffs(app) == null);
        assertEquals("Test Viewer", ((GlobalClass) app).getNickName());
    }

    @Test
    public void ipReplyWithoutAMenuShowsUnknownAndStillAuthorizes() throws Exception {
        // The POST returns the current menu, which is kept so that the finally block can restore
        // it for the other tests sharing the server.
        String menu = StubServer.admin("/__test/special-menu", "{\"menu\":null}");
        try {
            StubServer.register("start-dev-9", true, false, false, 0);
            Splash splash = launch("start-dev-9");
            StubServer.next(Home.class);
            // Without a menu in the reply, the IP line ends in "unknown", and authorization still
            // reaches Home.
            StubServer.waitFor(() -> text(splash, R.id.ipTxt).endsWith("unknown"));
        } finally {
            StubServer.admin("/__test/special-menu", "{\"menu\":" + menu + "}");
        }
    }

    @Test
    public void listTypeOneOpensAllChannels() throws Exception {
        // listType 1 makes the app open SubMenu instead of Home.
        StubServer.register("start-dev-3", true, false, false, 1);
        launch("start-dev-3");
        SubMenu sub = StubServer.next(SubMenu.class);
        // The sub menu lists all 8 channels.
        assertEquals(8, sub._menu.size());
    }

    @Test
    public void eachAuthorizationFailureOpensTheMessageScreen() throws Exception {
        // Flags for each device: dev-5 is inactive, dev-6 expired and dev-7 in error; dev-4 is
        // never registered.
        StubServer.register("start-dev-5", false, false, false, 0);
        StubServer.register("start-dev-6", true, true, false, 0);
        StubServer.register("start-dev-7", true, false, true, 0);
        String[][] cases = {
                {"start-dev-4", app.getString(R.string.register_subject), app.getString(R.string.register_message)},
                {"start-dev-5", app.getString(R.string.activation_subject), app.getString(R.string.activation_message)},
                {"start-dev-6", app.getString(R.string.expiry_subject), app.getString(R.string.expiry_message)},
                {"start-dev-7", app.getString(R.string.error_subject), app.getString(R.string.error_message)}};
        // Each case launches a fresh Splash, and next takes exactly one started activity, so the
        // cases do not see each other's screens.
        for (String[] c : cases) {
            launch(c[0]);
            ActivationMessage message = StubServer.next(ActivationMessage.class);
            assertEquals(c[1], text(message, R.id.Subject));
            assertEquals(c[2], text(message, R.id.MessageTxt));
            // The message screen's device id line ends with the id in upper case.
            assertTrue(text(message, R.id.deviceId).endsWith(c[0].toUpperCase()));
        }
    }

    @Test
    public void offlineRechecksThenOpensTheNetworkDialog() throws Exception {
        // No active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Splash splash = launch("start-dev-8");
        StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // While the dialog is up, Splash still shows that it is checking the connection.
        assertEquals("checking your internet connection.", text(splash, R.id.infoTxt));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_internet), shadowOf(dialog).getMessage().toString());
        assertNotNull(dialog);
    }
}
