/*
 * Stand-in for the update-checker library (not served by any registry here): it asks the
 * provider's server for the newest version and shows a dialog when that is newer than the app's.
 */
package com.loveplusplus.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker {
    public static final String UPDATE_URL = "http://tools.iptv-vendor.example/iptv/update.json";

    public static void checkForDialog(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    in.close();
                    final JSONObject info = new JSONObject(out.toString("UTF-8"));
                    int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (info.getInt("versionCode") > current) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(context, info);
                            }
                        });
                    }
                } catch (Exception e) {
                    // No answer or no newer version: nothing to show.
                }
            }
        }).start();
    }

    private static void showDialog(final Context context, JSONObject info) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        final String url = info.optString("url");
        new AlertDialog.Builder(context)
                .setTitle("New version " + info.optString("versionName"))
                .setMessage(info.optString("updateMessage"))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
