/*
 * Runs the device authorization flow and reports its outcome through an EventNotifier.
 * isAuthorized expects setCtx, setEndPoint and setVersion to have been called. It builds a
 * DeviceId and AppVersion body, calls PreEvent, requests an access token and fetches a refresh
 * flag, which decides whether the auth API is called or the notifier fires at once. The API reply
 * arrives in eventSuccess or eventFailure and is turned into flags and a SoftErrors message. On
 * success, settings and global values are saved and the channel and category lists are written to
 * the database before notifier runs, after which callers read the getters.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorlerix.iptv.sqlite.models.SettingsModel;

import helpers.Constents;
import helpers.DbHelper;
import helpers.IRestHelper;
import helpers.RestHelper;
import helpers.SmartHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Authorization implements IRestHelper  {
    private JSONObject userData = null;
    private EventNotifier ie;
    private DbHelper dbHelper;
    private Context ctx;
    private RestHelper restHelper;
    /**
     * False when the reply's "data" field is the literal text "null".
     */
    private boolean isRegister;
    private boolean isSuccessFull;
    private boolean isExpired;
    private String apiKey;
    private String errorMessage;
    private boolean isActive;
    private boolean isError;
    /**
     * Saved through SmartHelper.SavePreffs after a successful auth.
     */
    private String prefString;
    private SoftErrors _errorObject;
    private GlobalClass globalVars;
    /**
     * Extra category entries appended to the server's categories; empty by default, so nothing is
     * added unless setSpecialMenu is called.
     */
    private JSONArray _specialMenu = new JSONArray();
    private String version;
    private String endPoint;
    private Activity _activity ;

    public void setSpecialMenu (JSONArray menu){
        _specialMenu=menu;
    }
    public void setPrefString(String pref) {
        prefString = pref;
    }
    public void setEndPoint(String endpoint){
        endPoint = endpoint;
    }
    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The error object starts with today's date as its published date and activation display off;
     * later steps fill in its message and subject.
     */
    public Authorization(EventNotifier eventObj, Activity activity) {
        ie = eventObj;
        _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        _activity=activity;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isSuccessFull() {
        return isSuccessFull;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    public  String getApiKey(){
        return apiKey;
    }
    public SoftErrors getErrorObject(){
        return _errorObject;
    }
    /**
     * globalVars and dbHelper are assigned here and read by getToken, getCall and the reply
     * handlers, so those only work after this method has run.
     */
    public void isAuthorized() {
        dbHelper = new DbHelper(ctx);

        restHelper = new RestHelper(this, ctx);
        globalVars = (GlobalClass) ctx.getApplicationContext();
        String deviceId = globalVars.getDeviceId_2();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("DeviceId", deviceId);
            jobj.put("AppVersion", version);
        } catch (JSONException ex) {
            isError = true;
            _errorObject.setMessage(ctx.getResources().getString(R.string.error_message));
            _errorObject.setSubject(ctx.getResources().getString(R.string.error_subject));
            ie.notifier();
        }
        // PreEvent runs before either network request is queued, so the caller can show progress
        // first.
        ie.PreEvent();
        getToken();
        getCall(jobj);
    }

    public void getCall(final JSONObject jobj){
        // The app's one request queue.
        RequestQueue queue = globalVars.getRequestQueue();
        String url ="http://tools.iptv-vendor.example/iptv/refresh.txt";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The refresh file is read as a plain integer. Above zero forces a fresh
                        // auth call; zero or less reuses the previous auth unless it is older than
                        // Constents.RE_AUTH milliseconds. Text that is not a number throws
                        // NumberFormatException inside this listener.
                        int result=Integer.parseInt(response);
                        if(result<=0) {

                            long lastAuth = dbHelper.getSettings().getLastAuth();
                            // When the stored last auth is still within RE_AUTH, no API call is
                            // made and notifier fires with the getters still holding their initial
                            // values.
                            if (System.currentTimeMillis() - lastAuth > Constents.RE_AUTH) {
                                restHelper.callApi(Constents.Server + endPoint, "auth", jobj);
                            }else{
                                ie.notifier();
                            }
                        }else {
                            restHelper.callApi(Constents.Server + endPoint, "auth", jobj);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure fetching the refresh flag falls back to a full auth call.
                restHelper.callApi(Constents.Server + endPoint, "auth", jobj);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    @Override
    public void eventSuccess(String tag, JSONObject jobj) {

        // Only the "auth" tag is processed; any other tag only notifies.
        switch (tag) {
            case "auth":
                processAuth(jobj);
                break;
            default:

                ie.notifier();
                break;
        }
    }

    /**
     * Folds the reply's flags into one error code, where each later check overrides the earlier
     * ones: expired gives 1, inactive gives 2, isError gives 3 and an unregistered device gives 4.
     * For example, isExpired true, isActive false, isError false and a registered device give 2,
     * the activation message.
     */
    private void authHandler(JSONObject jobj) throws JSONException {
        String token = jobj.getString("data");
        isRegister = !"null".equals(token);
        errorMessage = jobj.getString("errorMessage");
        isExpired = jobj.getBoolean("isExpired");
        byte errorCode = isExpired ? (byte) 1 : (byte) 0;
        isActive = jobj.getBoolean("isActive");
        errorCode = isActive ? errorCode : (byte) 2;
        isError = jobj.getBoolean("isError");
        errorCode = isError ? (byte) 3 : errorCode;
        errorCode = !isRegister ? (byte) 4 : errorCode;
        apiKey = jobj.getString("apiKey");
        // Only a nonzero code notifies here; on success processAuth continues, and the notify
        // comes later from loadChannelList.
        if (errorCode > 0) {
            // Forced true even when the code came from expiry or inactivity, which makes
            // processAuth skip saving anything.
            isError = true;
            switch (errorCode) {
                case 1:
                    _errorObject.setMessage(ctx.getResources().getString(R.string.expiry_message));
                    _errorObject.setSubject(ctx.getResources().getString(R.string.expiry_subject));
                    break;
                case 2:
                    _errorObject.setMessage(ctx.getResources().getString(R.string.activation_message));
                    _errorObject.setSubject(ctx.getResources().getString(R.string.activation_subject));
                    break;
                case 3:
                    _errorObject.setMessage(ctx.getResources().getString(R.string.error_message));
                    _errorObject.setSubject(ctx.getResources().getString(R.string.error_subject));
                    break;
                case 4:
                    _errorObject.setMessage(ctx.getResources().getString(R.string.register_message));
                    _errorObject.setSubject(ctx.getResources().getString(R.string.register_subject));
                    break;
                default:
                    break;
            }
            ie.notifier();
        }
    }

    private void getToken() {
        // The app's one request queue.
        RequestQueue queue = globalVars.getRequestQueue();
        String url = "https://media.iptv-vendor.example/vapp/token";

        // Request a string response from the provided URL.
        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String token=jsonObject.getString("access_token");
                    // The token is stored globally. A failed request stores an empty string, while
                    // a reply without access_token leaves the previous value unchanged.
                    globalVars.setToken(token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                globalVars.setToken("");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "password");
                params.put("username", globalVars.getDeviceId_2());
                params.put("client_id", globalVars.getDeviceId_2());
                return params;

            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };

        // Add the request to the RequestQueue.
        queue.add(sr);
    }

    /**
     * The reply's "data" field holds a JSON string that is parsed again here into the user object,
     * whose channel and category lists are themselves JSON strings.
     */
    private void processAuth(JSONObject jobj) {
        try {
            authHandler(jobj);
            if (!isError) {
                isError = false;

                    userData = new JSONObject(jobj.getString("data"));
                    JSONArray cronochannels = new JSONArray(userData.getString("cronoChannelsList"));
                    JSONArray cronoCategories = new JSONArray(userData.getString("cronoCategoriesList"));
                    // A customerId of zero or less skips saving and loading, and no notify follows
                    // from this reply.
                    if (userData.getInt("customerId") > 0) {
                        SettingsModel setObj = SmartHelper.loadAppSettings();
                        if (setObj == null)
                            setObj = new SettingsModel();
                        // The previous user id is passed to saveAppSettings along with the updated
                        // settings.
                        int oldUserId = setObj.getUserId();
                        setObj.setUserId(userData.getInt("customerId"));
                        setObj.setLastAuth(System.currentTimeMillis());
                        setObj.setNickName(userData.getString("nickName"));
                        setObj.setDeviceId(globalVars.getDeviceId_2());
                        setObj.setApiKey(apiKey);
                        SmartHelper.saveAppSettings(oldUserId, setObj);
                        SmartHelper.SavePreffs(ctx, prefString);
                        GlobalClass data = ((GlobalClass) ctx.getApplicationContext());
                        data.setUserId(userData.getInt("customerId"));
                        data.setUserName(userData.getString("customerId"));
                        data.setLastAuth(System.currentTimeMillis());
                        data.setReligion(userData.getString("religion"));
                        data.setCountryCode(userData.getString("countryCode"));
                        data.setEthnicity(userData.getString("ethnicity"));
                        data.setNickName(userData.getString("nickName"));
                        data.setStatsUpdateTime(userData.getInt("statsUpdateTime"));
                        data.setChannelChangeTime(userData.getInt("channelChangeTime"));
                        data.setEpgUpdateTime(userData.getInt("epgUpdateTime"));
                        data.setLastPlayedTime(userData.getInt("lastPlayedTime"));
                        data.setListType(userData.getInt("listType"));
                        data.setIsSubscribed(isExpired);
                        SimpleDateFormat simpDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        String epg = userData.getString("expiryDate");


                        isError = false;
                        // isSuccessFull is set only on this path, before the channel list is
                        // loaded.
                        isSuccessFull = true;

                        loadChannelList(cronochannels, cronoCategories);
                    }

            }
        } catch (JSONException ex) {
            // Any missing or mistyped key in the reply, including those read in authHandler, ends
            // here with the generic error message.
            isError = true;
            _errorObject.setMessage(ctx.getResources().getString(R.string.error_message));
            _errorObject.setSubject(ctx.getResources().getString(R.string.error_subject));
            ie.notifier();
        }

    }

    private void loadChannelList(JSONArray cronochannels, JSONArray cronoCategories) {
        JSONObject calchannels = new JSONObject(), calCategories = new JSONObject();

        try {
            // Appending changes the category array parsed in processAuth. A JSON error while
            // appending is ignored, and the remaining special entries are skipped.
            if(!globalVars.getNickName().equals("FREE PREVIEW") && _specialMenu.length()>0){
                for (int i = 0; i < _specialMenu.length(); i++) {
                    cronoCategories.put(_specialMenu.getJSONObject(i));
                }
            }

        } catch (JSONException ex) {
        }

        if (cronochannels != null) {
            try {
                List<ValueObjectBase> providerChannels = new ArrayList<ValueObjectBase>();
                List<ValueObjectBase> providerCategory = new ArrayList<ValueObjectBase>();

                for (int i = 0; i < cronochannels.length(); i++) {
                    // Each channel and category object is wrapped as a ValueObjectBase; channels
                    // are inserted before categories.
                    providerChannels.add(new ValueObjectBase(cronochannels.getJSONObject(i)));
                }
                for (int i = 0; i < cronoCategories.length(); i++) {
                    providerCategory.add(new ValueObjectBase(cronoCategories.getJSONObject(i)));
                }

                dbHelper.insertChannels(providerChannels);
                dbHelper.insertGenre(providerCategory);

                // notifier runs only after both inserts, so the caller sees the database already
                // filled.
                ie.notifier();
            } catch (JSONException e) {
                isError = true;
                _errorObject.setMessage(ctx.getResources().getString(R.string.error_message));
                _errorObject.setSubject(ctx.getResources().getString(R.string.error_subject));
                ie.notifier();
            }
        }
    }


    @Override

    public void eventFailure(String tag, SoftErrors data) {
        // The failure replaces the default error object, so getErrorObject then returns what
        // RestHelper supplied.
        isError = true;
        _errorObject=data;
        ie.notifier();
    }
}
