/*
 * Runs the app from its launcher entry and follows it screen by screen. Each loop step advances
 * the main looper and snapshots the visible texts. A screen ends when it starts another activity
 * or stays unchanged for 3 s; it is then printed, and the started activity is built to continue.
 * The loop ends when no activity with a component is started. describe builds the snapshot from
 * the window's visible TextViews, depth first, plus the latest AlertDialog if it is showing.
 */
package com.lorlerix.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app from its launcher entry against the stub server, as the host would, and
 * prints every screen it reaches with its visible texts. Run with
 * {@code mvn -B -q test -Dtest=StartApp [-Ddevice.id=ID] [-Dstub.port=N]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // If a server already answers on port 8088, or on the given port, it is used; otherwise
        // one is launched.
        int port = StubServer.start(Integer.getInteger("stub.port", 8088));
        String deviceId = System.getProperty("device.id", "a1b2c3d4e5f60718");
        StubServer.setDeviceId(deviceId);
        System.out.println("server on port " + port + ", device id " + deviceId);
        // The launch intent is resolved from the manifest and passed to Splash, so the first
        // screen gets the same intent the launcher would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity current = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // The simple class names of the screens reached, in order, for the final summary line.
        List<String> seen = new ArrayList<>();
        while (current != null) {
            Intent started = null;
            String screen = "";
            long quietSince = System.currentTimeMillis();
            // Follows the screen until it starts another one, or shows nothing new for 3 s.
            while (started == null && System.currentTimeMillis() - quietSince < 3000) {
                // Looper time advances in 100 ms steps, and a short real sleep lets replies from
                // network threads arrive.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                String now = describe(current);
                // Any change to the snapshot restarts the 3 s quiet window.
                if (!now.equals(screen)) {
                    screen = now;
                    quietSince = System.currentTimeMillis();
                }
                // Reads from the application's shadow, so a start from any activity is seen.
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            System.out.println("== " + screen);
            seen.add(current.getClass().getSimpleName());
            current = null;
            // An intent with no component ends the loop, because it names no class to build.
            if (started != null && started.getComponent() != null) {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                // setup runs create, start and resume, as the platform would for a new screen.
                current = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), started).setup().get();
            }
        }
        System.out.println("screens reached: " + String.join(" -> ", seen));
    }

    private static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(" [").append(activity.getTitle()).append("]");
        texts(activity.getWindow().getDecorView(), sb);
        // The latest dialog may belong to an earlier screen, so it is only printed while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing())
            sb.append("\n   dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // A view that is not visible hides its whole subtree, so its children are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped; EditText contents count too, since EditText is a TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
