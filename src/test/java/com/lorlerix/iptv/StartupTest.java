package com.lorlerix.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String DEVICE = "d1e2v3i4c5e6";

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        StubServer.setDeviceId(DEVICE);
    }

    @Test
    public void launcherStartsSplashWithDeviceIdAndVersion() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        assertEquals("Device Id: " + DEVICE, ((TextView) splash.findViewById(R.id.deviceId)).getText().toString());
        assertEquals("version 1.0", ((TextView) splash.findViewById(R.id.versionNo)).getText().toString());
    }
}
