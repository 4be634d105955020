package helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The provider's API base and the app's fixed limits.
 */
public class Constents {
    public static final String Server = "http://api.iptv-vendor.example/";
    /** Authorization is repeated once the last one is older than this, in ms (30 min). */
    public static final long RE_AUTH = 30 * 60 * 1000L;
    public static final int DEFAULT_LIMIT = 20;
    public static final int MY_SOCKET_TIMEOUT_MS = 10000;
    /** Largest channel list handed on to the player. */
    public static final int SUBLIST_LIMIT = 50;

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String Base64Encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** A random string of length letters and digits. */
    public static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
