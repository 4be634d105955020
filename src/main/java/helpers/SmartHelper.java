/*
 * Gathers static helpers shared across screens. init must run before getContext, getDbHelper,
 * loadAppSettings or saveAppSettings, since those read static fields that stay null until then;
 * StatsHelper.LogVideoStats relies on getContext as well. Preference helpers use the private
 * "SmartPrefs" file, and the dialog and intent helpers route users to settings, the message screen
 * or Home. smartListBody builds the list request that VodMenu sends.
 */
package helpers;

import Models.SoftErrors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.TypedValue;

import com.lorlerix.iptv.ActivationMessage;
import com.lorlerix.iptv.Home;
import com.lorlerix.iptv.R;
import com.lorlerix.iptv.ValueObjectBase;
import com.lorlerix.iptv.sqlite.models.SettingsModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: stored settings and preferences, network checks, dialogs and the message and
 * home screens.
 */
public class SmartHelper {
    private static final String PREFS = "SmartPrefs";
    private static final String PREF_STRING = "PrefString";
    /**
     * Holds the application context, which lives as long as the process, so this static field does
     * not hold on to any single activity.
     */
    private static Context context;
    private static DbHelper dbHelper;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        dbHelper = new DbHelper(context);
    }

    public static Context getContext() {
        return context;
    }

    public static DbHelper getDbHelper() {
        return dbHelper;
    }

    /** The stored settings, or null when none are stored. */
    public static SettingsModel loadAppSettings() {
        SettingsModel settings = dbHelper.getSettings();
        // Both values zero is read as "nothing stored" and becomes null; a row with either value
        // set is returned as it is.
        if (settings.getUserId() == 0 && settings.getLastAuth() == 0)
            return null;
        return settings;
    }

    public static void saveAppSettings(int userId, SettingsModel settings) {
        dbHelper.saveUpdateSettings(userId, settings);
    }

    public static void SavePreffs(Context ctx, String prefString) {
        // apply stores the value asynchronously, without waiting for the write to finish.
        prefs(ctx).edit().putString(PREF_STRING, prefString).apply();
    }

    public static String GetSavedPreffs(Context ctx) {
        // Returns "" when no preference string has been saved.
        return prefs(ctx).getString(PREF_STRING, "");
    }

    public static void RemoveSavedPreffs(Context ctx) {
        // Clears every key in SmartPrefs, not only PrefString.
        prefs(ctx).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo yields null with no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    /** Checks the device's own connection state; no request is sent. */
    public static boolean hasActiveInternetConnection(Context ctx) {
        return isNetworkAvailable(ctx);
    }

    public static void openNetworkDialog(final Activity activity, Context ctx) {
        // The dialog is built on ctx, while the buttons act on activity: Settings opens the system
        // wireless settings and Close finishes the activity.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.error_subject)
                .setMessage(R.string.connect_internet)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void openAlertNoAction(String message, Context ctx) {
        // A null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void StartMessageIntent(Context ctx, SoftErrors error) {
        Intent intent = new Intent(ctx, ActivationMessage.class);
        intent.putExtra("DataObj", error);
        ctx.startActivity(intent);
    }

    public static void ShowMessageIntent(Context ctx, String subject, String message, boolean showActivation) {
        SoftErrors error = new SoftErrors();
        error.setSubject(subject);
        error.setMessage(message);
        error.setShowActivation(showActivation);
        // Uses today's date in the default time zone, day first, for example "05-03-2024" style.
        error.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        StartMessageIntent(ctx, error);
    }

    /** Opens the top menu, as Splash does after authorization. */
    public static void GoToHome(Context ctx) {
        // The MenuItem flag with id 0 makes Home show the top menu; HomeTest starts Home the same
        // way with id 401 for a sub-genre.
        ValueObjectBase obj = new ValueObjectBase();
        obj.setFlag("MenuItem");
        obj.setId(0);
        Intent intent = new Intent(ctx, Home.class);
        intent.putExtra("DataObj", obj);
        ctx.startActivity(intent);
    }

    /**
     * The v2/smartlist/ request for one page of item's children, in title order. The selection is
     * sent as a JSON string inside the request, not as a nested object.
     */
    public static JSONObject smartListBody(String deviceId, int userId, ValueObjectBase item, int limit, int page) {
        JSONObject body = new JSONObject();
        try {
            body.put("DeviceId", deviceId);
            body.put("UserId", userId);
            body.put("Flag", item.getFlag());
            body.put("Limit", limit);
            body.put("Page", page);
            // The selection is a hand-built JSON string. For an item with id 12 and flag F it
            // becomes {"Id":"12","Flag":"F","Access":"0,1", "OrderBy":"Title", "OrderDir":"asc"}.
            body.put("JsonObject", "{\"Id\":\"" + item.getID() + "\",\"Flag\":\"" + item.getFlag() + "\",\"Access\":\"0,1\", \"OrderBy\":\"Title\", \"OrderDir\":\"asc\"}");
            body.put("SearchTerm", "");
        } catch (JSONException ex) {
        }
        return body;
    }

    public static void freeMemory() {
        System.runFinalization();
        // System.gc only requests a collection; the runtime may not run one.
        Runtime.getRuntime().gc();
    }

    public static int dpToPixel(Context ctx, float dp) {
        // The cast truncates. For example, 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives
        // 4.5, truncated to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Copies a window of at most SUBLIST_LIMIT items around index into subList and returns index's
     * position in it.
     */
    public static int getSubListSize(int total, int index, List<ValueObjectBase> list, ArrayList<ValueObjectBase> subList) {
        // The window is centred on index and then shifted to fit inside 0..total. For total 120
        // and index 10: min(-15, 70) is -15, raised to 0, so the window is 0..50 and the result is
        // 10. For index 100: min(75, 70) gives 70, so the window is 70..120 and the result is 30.
        // For total 30: start is 0 and end is 30.
        int start = Math.max(0, Math.min(index - Constents.SUBLIST_LIMIT / 2, total - Constents.SUBLIST_LIMIT));
        int end = Math.min(total, start + Constents.SUBLIST_LIMIT);
        // Items are appended, so subList should start empty. total must not exceed list.size(), or
        // subList throws.
        subList.addAll(list.subList(start, end));
        return index - start;
    }
}
