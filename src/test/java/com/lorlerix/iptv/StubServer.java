package com.lorlerix.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts stubs/server.py once per JVM (or uses one already listening on the given port) and points
 * the JVM's http and https proxies at it, so the app's own URLs reach it.
 */
public final class StubServer {
    private static int port = -1;

    private StubServer() {
    }

    public static synchronized int start(int wanted) throws Exception {
        if (port < 0) {
            port = wanted > 0 && answers(wanted) ? wanted : launch(wanted);
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
        }
        return port;
    }

    private static boolean answers(int p) {
        try {
            return call("GET", "http://127.0.0.1:" + p + "/iptv/refresh.txt", null).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static int launch(int wanted) throws Exception {
        final Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(Math.max(wanted, 0)))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Assert.assertTrue("server did not start: " + line, line != null && line.startsWith("listening on "));
        return Integer.parseInt(line.substring("listening on ".length()).trim());
    }

    /** A direct request to the server (no proxy), for the tests' own calls. */
    public static String call(String method, String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod(method);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static String admin(String path, String json) throws Exception {
        return call(json == null ? "GET" : "POST", "http://127.0.0.1:" + port + path, json);
    }

    /** Registers the device on the server, as only a test's own call may. */
    public static void register(String deviceId, boolean active, boolean expired, boolean error, int listType) throws Exception {
        admin("/__test/register", "{\"DeviceId\":\"" + deviceId + "\",\"active\":" + active + ",\"expired\":" + expired
                + ",\"error\":" + error + ",\"listType\":" + listType + "}");
    }

    public static void setDeviceId(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Runs the main looper, and its clock, until the condition holds or 20 s of real time pass. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The text of the activity's TextView with that id. */
    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the next activity started by the app, checks its class and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }
}
