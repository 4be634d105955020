/*
 * Shows a grid menu for the genre passed in the DataObj intent extra and opens the screen chosen
 * for a tapped item. onCreate checks the network, waiting one second with a message when offline.
 * displayActivity then builds the layout and either shows a reload button or calls loadMenu.
 * loadMenu reads the genre's items from the local database; when none are stored it calls
 * loadDataApi. The reply arrives in eventSuccess under the "list" tag, renderResponse parses and
 * stores it, and loadMenu runs again. GlobalClass supplies the device id, user id and OS text.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loveplusplus.update.UpdateChecker;

import helpers.Constents;
import helpers.DbHelper;
import helpers.IRestHelper;
import helpers.IconItemRandrer;
import helpers.RestHelper;
import helpers.SmartHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements EventNotifier, IRestHelper {

    public ProgressDialog dialog;
    public List<ValueObjectBase> _menu;
    String version;
    private GridView grid;
    private boolean hasNetwork;
    private Context ctx;
    private RestHelper restHelper;
    private GlobalClass globalVars;
    private Authorization auth;
    private Handler handler;
    private Runnable delayRunnable;
    private ValueObjectBase dataObj;
    private TextView deviceIdView;
    private ImageView msgIcon;
    private ImageView cronoLogo;
    private Button reload;
    private String deviceId;
    String OsName;
    boolean clearPref;
    boolean underMaintenence;
    boolean showLogo;
    private int backButtonCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartHelper.init(getApplicationContext());
        ctx = this;

        restHelper = new RestHelper(this, ctx);

        // The version name goes into the title; looking up the app's own package is not expected
        // to fail, so a failure is only logged and the title keeps its default.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
            setTitle(getResources().getString(R.string.app_name) + " " + pinfo.versionName);
        } catch (Exception e) {
            Log.e("Home", "An impossible exception", e);
        }
        dialog = new ProgressDialog(this);
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        // Offline, the message shows for 1000 ms; displayActivity then checks the network again
        // itself, so it may still land on the offline layout.
        if (!hasNetwork) {
            dialog.setMessage(getResources().getString(R.string.connect_internet));
            dialog.show();
            handler = new Handler(Looper.getMainLooper());
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    dialog.hide();
                    displayActivity();
                }
            };
            handler.postDelayed(delayRunnable, 1000);
        } else {
            displayActivity();


        }
    }
    @Override
    public void notifier() {
        dialog.hide();
        // auth carries the authorisation result: an error opens the message screen with its error
        // object, and success loads the menu.
        if (auth.isError()) {
            SmartHelper.StartMessageIntent(ctx, auth.getErrorObject());
        } else {
            loadMenu();
        }
    }

    @Override
    public void PreEvent() {
        // Shown before authorisation starts; notifier hides it again when the result arrives.
        dialog.setMessage(getResources().getString(R.string.authorizing));
        dialog.show();
    }

    private void displayActivity() {
        // Checked again on each call, so reLoadMenu from the reload button retries once the
        // connection is back.
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        setContentView(R.layout.activity_home);

        deviceIdView = (TextView) findViewById(R.id.deviceId);
        grid = (GridView) findViewById(R.id.MenuGrid);
        reload = (Button) findViewById(R.id.reLoadBtn);
        cronoLogo=(ImageView)findViewById(R.id.crono_logo);

        // The genre whose items are listed; loadMenu and loadDataApi both read its id.
        dataObj = (ValueObjectBase) getIntent().getSerializableExtra("DataObj");

        if (hasNetwork) {
            reload.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            globalVars = (GlobalClass) getApplicationContext();
            deviceId = globalVars.getDeviceId_2();
            OsName = globalVars.getOs();
            // Clears any object that another screen left in the shared GlobalClass slot.
            globalVars.setIntentObject(null);
            deviceIdView.setText("Device Id:" + deviceId.toUpperCase());
            // The update check waits 7000 ms after the layout is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.checkForDialog(ctx);
                }
            }, 7000);
            loadMenu();
        } else {
            SmartHelper.openNetworkDialog(this, ctx);
            grid.setVisibility(View.GONE);
            reload.setVisibility(View.VISIBLE);
        }
    }

    private void loadMenu() {
        _menu = new ArrayList<>();
        // The adapter is bound to the still-empty list, and items added later are shown through
        // notifyDataSetChanged.
        IconItemRandrer adapter = new IconItemRandrer(this, _menu, R.layout.menulayout, R.drawable.list_selector_blk);
        grid.setAdapter(adapter);
        DbHelper db = new DbHelper(ctx);
        // genre 24061 is stored locally under id 2406156
        String dataId=dataObj.getID()==24061 ? "2406156" : dataObj.getID()+"";
        ArrayList<ValueObjectBase> arr = db.getGenreList(dataId);
        // An empty result means nothing is stored for this genre, so the server is asked instead,
        // and no click handler is set on this pass.
        if (arr.size() > 0) {
            _menu.addAll(arr);
            adapter.notifyDataSetChanged();
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ValueObjectBase o = _menu.get(position);
                    // Flags not listed below keep Home as the target; tvlist goes to SubMenu, and
                    // the media and recording flags go to VodMenu.
                    String intentName = "com.lorlerix.iptv.Home";
                    String flag = o.getFlag();
                    switch (flag) {
                        case "tvlist":
                            intentName = "com.lorlerix.iptv.SubMenu";
                            break;

                        case "movie":
                        case "drama":
                        case "show":
                        case "episodes":
                        case "dvr":
                        case "dvrepg":
                            intentName = "com.lorlerix.iptv.VodMenu";
                            break;

                    }
                    int vod = 0;
                    try {
                        JSONObject metaObj = o.getMetaObject();
                        if (metaObj.has("vod"))
                            vod = Integer.valueOf(metaObj.getString("vod"));
                    } catch (JSONException e) {

                    }
                    // A meta "vod" value above 0 overrides the flag: a "movie" item with vod "1"
                    // opens HomeNew rather than VodMenu. A missing meta key leaves vod at 0.
                    intentName = vod > 0 ? "com.lorlerix.iptv.HomeNew" : intentName;
                    o.setClassString(intentName);
                    Intent intent = new Intent();
                    try {
                        // The tapped item is passed on as the next screen's DataObj; if
                        // getClassObj throws ClassNotFoundException, the app-error alert is shown
                        // instead.
                        Class classObj = o.getClassObj();
                        intent.setClass(ctx, classObj);
                        intent.putExtra("DataObj", o);
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        SmartHelper.openAlertNoAction(getResources().getString(R.string.app_error), ctx);
                    }

                }
            });
        } else {
            loadDataApi();
        }

    }

    private void loadDataApi() {
        // Asks for the first page of Constents.DEFAULT_LIMIT items of this genre for this device
        // and user; the "list" tag routes the reply to renderResponse.
        JSONObject jobj = SmartHelper.smartListBody(deviceId, globalVars.getUserId(), dataObj, Constents.DEFAULT_LIMIT, 1);
        restHelper.callApi(Constents.Server + "v2/smartlist/", "list", jobj);
    }

    private void renderResponse(JSONObject response) {

        try {
            // Both metaData and data arrive as JSON text inside string fields, so each is parsed a
            // second time.
            JSONObject meta = new JSONObject(response.getString("metaData"));
            // aborts rendering when the flag is missing
            meta.getBoolean("showLorlerixLogo");
            JSONArray arr = new JSONArray(response.getString("data"));
            // An empty data array stores nothing and leaves the grid empty, with no further
            // request.
            if (arr.length()!=0) {
                List<ValueObjectBase> menuList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    ValueObjectBase o = new ValueObjectBase(obj);
                    // Each item is tagged with the current genre id before it is stored.
                    o.setCategoryId(dataObj.getID());
                    menuList.add(o);
                }
                DbHelper db = new DbHelper(ctx);
                db.insertGenre(menuList);

                // Runs loadMenu again, which reads the genre list back from the database to fill
                // the grid.
                loadMenu();
            }
        } catch (JSONException ex) {

        }
        // Runs whether or not parsing succeeded; any JSONException above just ends rendering
        // without notice.
        SmartHelper.freeMemory();
    }

    @Override
    public void eventSuccess(String method, JSONObject response) {
        switch (method) {
            case "list":
                renderResponse(response);
                break;
        }
    }

    @Override
    public void eventFailure(String method, SoftErrors error) {
    }

    @Override
    protected void onDestroy() {
        // Left while offline: the delayed build does not run on the closed screen, and the
        // dialog's window goes with it.
        if (handler != null)
            handler.removeCallbacks(delayRunnable);
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The counter is never reset, so after the first warning every later back press clears the
        // cache and closes the screen.
        if (backButtonCount >= 1) {
            AppUtils.deleteCache(getApplicationContext());
            this.finish();
            super.onBackPressed();
        }
        else {
            Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }

    /**
     * Takes a View so it can be bound as a layout onClick handler; reLoadMenu below works the same
     * way.
     */
    public void openReadKey(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ReadKeys.class);
        startActivity(intent);
    }

    public void reLoadMenu(View v) {
        displayActivity();
    }
}
