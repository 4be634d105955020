/*
 * Launch screen that shows the device id and app version, then authorizes the device after a
 * one-second pause. If no network is found it checks once more 1.5 seconds later. With a network
 * it starts an IP lookup and the authorization call. The lookup's "menu" array is handed to the
 * same Authorization object. That object reports back through notifier, which opens an error
 * screen or the first menu screen. Errors sent to the RestHelper callbacks go to eventFailure.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import helpers.IRestHelper;
import helpers.RestHelper;
import helpers.SmartHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity implements EventNotifier,IRestHelper{
    private Context ctx;
    private Runnable delayRunnable;
    private Handler handler;
    private TextView infoLabel,ipTxt;
    private Authorization auth;
    private GlobalClass globalVars;
    private String versionNo;
    private String version;
    private boolean hasNetwork;
    private TextView versionLabel;
    private RestHelper restHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartHelper.init(getApplicationContext());
        setContentView(R.layout.activity_splash);
        ctx = this;
        restHelper=new RestHelper(this,ctx);
        versionLabel = (TextView) findViewById(R.id.versionNo);
        ipTxt = (TextView) findViewById(R.id.ipTxt);
        infoLabel = (TextView) findViewById(R.id.infoTxt);
        TextView deviceId = (TextView) findViewById(R.id.deviceId);
        try {
            GlobalClass gvars = (GlobalClass) getApplicationContext();
            deviceId.setText("Device Id: " + gvars.getDeviceId_2());
            // If the package lookup fails, the labels keep their layout text and versionNo stays
            // null, which is still passed to auth later.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "version " + pinfo.versionName;
            versionNo = pinfo.versionName;
            versionLabel.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Bound to the main looper, so the delayed runnables can update views.
        handler = new Handler(Looper.getMainLooper());
        delayRunnable = new Runnable() {
            @Override
            public void run() {
                authorizedDevice();
            }
        };
        handler.postDelayed(delayRunnable, 1000);
    }

    private void authorizedDevice() {
        // Both globalVars and auth are assigned only here, and notifier relies on them.
        globalVars = (GlobalClass) ctx.getApplicationContext();
        auth = new Authorization(this, this);
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        // The handler and runnable fields are replaced, so onDestroy removes this pending retry as
        // well. If the network is still missing after the retry, displayActivity opens the network
        // dialog.
        if (!hasNetwork) {
            infoLabel.setText("checking your internet connection.");
            handler = new Handler(Looper.getMainLooper());
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    displayActivity();
                }
            };
            handler.postDelayed(delayRunnable, 1500);
        } else {
            displayActivity();
        }
    }

    private void displayActivity() {
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        if (hasNetwork) {
            infoLabel.setText("Authorizing your device, please wait...");
            // The IP lookup goes through Volley and runs asynchronously, so authorization below
            // does not wait for it.
            getIPCall();
            String prefString = SmartHelper.GetSavedPreffs(ctx);
            auth.setCtx(ctx);
            auth.setVersion(versionNo);
            auth.setPrefString(prefString);
            auth.setEndPoint("v5/Authorization/");
            auth.isAuthorized();
        } else {
            SmartHelper.openNetworkDialog(this, ctx);
        }
    }

    public void getIPCall() {
        final String url = "http://tools.example/iptv/ip_new.php";
        RequestQueue queue = ((GlobalClass) getApplicationContext()).getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject ipObj = new JSONObject(response);
                            ipTxt.setTypeface(null, Typeface.BOLD);
                            ipTxt.setText("Ip Address: " + ipObj.get("ip"));
                            // If the "ip" or "menu" key is missing, or the menu is no array, the
                            // label ends up showing unknown, even when the ip was already shown.
                            auth.setSpecialMenu((JSONArray) ipObj.get("menu"));
                        } catch (JSONException | ClassCastException e) {
                            ipTxt.setText("Ip Address: unknown");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // A screen left before its delay ends starts no authorization.
        handler.removeCallbacks(delayRunnable);
        super.onDestroy();
    }

    @Override
    public void notifier() {
        if (auth.isError()) {
            SoftErrors obj = auth.getErrorObject();
            SmartHelper.StartMessageIntent(ctx, obj);
        } else {
            // List type 1 opens SubMenu and keeps this screen on the back stack. Any other value
            // opens Home and finishes it. Both start from a root item flagged "MenuItem" with id
            // 0.
            if(globalVars.getListType()==1) {
                ValueObjectBase obj    = new ValueObjectBase();
                obj.setFlag("MenuItem");
                obj.setId(0);
                Intent nxtMenu=new Intent(this.getApplicationContext(),SubMenu.class);
                nxtMenu.putExtra("DataObj", obj);
                this.startActivity(nxtMenu);
            }else {
                ValueObjectBase obj    = new ValueObjectBase();
                obj.setFlag("MenuItem");
                obj.setId(0);
                Intent nxtMenu=new Intent(this.getApplicationContext(),Home.class);
                nxtMenu.putExtra("DataObj", obj);
                this.startActivity(nxtMenu);
                this.finish();
            }
        }
    }

    @Override
    public void PreEvent() {
    }

    @Override
    public void eventSuccess(String tag, JSONObject result) {

    }

    @Override
    public void eventFailure(String errMsg, SoftErrors errorObj) {
        // A "network" failure reopens the network dialog. Any other failure shows its error
        // object.
        if(!errMsg.equals("network")){
            SmartHelper.StartMessageIntent(ctx,errorObj);
        }else {
            SmartHelper.openNetworkDialog(this, ctx);
        }
    }
}
