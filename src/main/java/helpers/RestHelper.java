/*
 * Sends POST requests through the app-wide Volley queue and reports each result to an IRestHelper
 * callback under a caller-chosen tag. callApi, silentCall and callApiLoadMore post a JSON body;
 * newApiCall posts form fields with a bearer token; callApiString posts JSON and wraps a raw text
 * reply into a JSONObject. Failures reuse one SoftErrors instance, so the object a callback
 * receives is rewritten by the next failure on the same helper. Every request carries the same
 * browser-like headers and the same timeout and single-retry policy.
 */
package helpers;

import Models.SoftErrors;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorlerix.iptv.GlobalClass;
import com.lorlerix.iptv.ValueObjectBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper {

    /**
     * Receives eventSuccess with the parsed reply, or eventFailure with a tag and the shared error
     * object.
     */
    private IRestHelper _ie;
    private Context _ctx;
    /**
     * Built once per helper with activation hidden and the creation date; each failure only
     * changes subject and message.
     */
    private SoftErrors _errorObject;


    /***********************************************************************************************
     * Constructor to initialize variables
     *
     * @param iEvents represent the UI over which callback will be made.
     */
    public RestHelper(IRestHelper iEvents) {
        // This constructor leaves _ctx null. Every request method takes the app's queue through
        // _ctx, so requests need the two-argument constructor.
        this._ie = iEvents;
        this._errorObject = new SoftErrors();
        this._errorObject.setShowActivation(false);
        // Day-month-year with two-digit day and month and four-digit year, taken when the helper
        // is created, not when an error occurs.
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
        String currentDate = dt.format(new Date());
        this._errorObject.setPublishedAt(currentDate);
    }

    /***********************************************************************************************
     * Constructor to initialize variables
     *
     * @param iEvents represent the UI over which callback will be made.
     */
    public RestHelper(IRestHelper iEvents,Context c) {
        this._ie = iEvents;
        this._ctx = c;
        this._errorObject = new SoftErrors();
        this._errorObject.setShowActivation(false);
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
        String currentDate = dt.format(new Date());
        this._errorObject.setPublishedAt(currentDate);
    }

    /**
     * The application context must be a GlobalClass, otherwise the cast throws before any request
     * is queued.
     */
    private RequestQueue getQueue() {
        return ((GlobalClass) _ctx.getApplicationContext()).getRequestQueue();
    }

    /**
     * Posts jObj as a JSON body and hands the parsed JSON reply to eventSuccess under the caller's
     * tag.
     */
    public void callApi(final String URL,final String tag, final JSONObject jObj){
        RequestQueue queue = getQueue();

        JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.POST,URL,jObj,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                _ie.eventSuccess(tag,response);
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The generic message and the caller's tag remain only for errors other than the
                // three kinds checked below, such as a server error status.
                _errorObject.setMessage("We are facing technical difficulties, please re-try after few minutes.");
                String displayErrorFor = tag;
                // Connection, authentication and timeout failures are all reported under the tag
                // "network" instead of the caller's tag, each with its own message; for example a
                // timeout on tag "login" reaches eventFailure as "network".
                if(error instanceof NetworkError) {
                    _errorObject.setMessage("Cannot connect to Internet...Please check your connection!");
                    displayErrorFor = "network";
                }
                else if (error instanceof AuthFailureError) {
                    _errorObject.setMessage("Cannot authenticate from server. Please re-try after few minutes!");
                    displayErrorFor = "network";
                }
                else if (error instanceof TimeoutError) {
                    _errorObject.setMessage("Cannot connect to server. Please re-try after few minutes!");
                    displayErrorFor = "network";
                }
                _errorObject.setSubject("Error");
                _ie.eventFailure(displayErrorFor,_errorObject);
            }
        }){
            // Built by Volley when the request is sent; the same header set is repeated in each
            // request method of this class.
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                headers.put("Connection","Keep-Alive");
                headers.put("Keep-Alive","300");
                headers.put("X-User-Agent","Android");
                return headers;
            }
        };
        // One retry. Volley adds timeout times multiplier on each retry, so the default multiplier
        // of 1.0 doubles it. For a 10000 ms timeout, the first try waits up to 10 s and the retry
        // up to 20 s.
        jReq.setRetryPolicy(new DefaultRetryPolicy(Constents.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jReq);
    }

    /**
     * Sends form-encoded fields rather than a JSON body, so jObj supplies only the values that
     * getParams copies out of it.
     */
    public void newApiCall(final String URL,final String tag, final JSONObject jObj, final GlobalClass g){
        RequestQueue queue = getQueue();

        StringRequest jReq = new StringRequest(Request.Method.POST,URL,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // A reply that is not a JSON object is reported through eventFailure under the
                // caller's tag, with a parse message.
                try {
                    JSONObject jObjResp = new JSONObject(response);
                    _ie.eventSuccess(tag,jObjResp);
                }
                catch (JSONException jex)
                {
                    _errorObject.setSubject("Error");
                    _errorObject.setMessage("Error while parsing server data.");
                    _ie.eventFailure(tag,_errorObject);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error here gets one message and keeps the caller's tag; there is no
                // "network" remapping as in callApi.
                _errorObject.setSubject("Error");
                _errorObject.setMessage("Error while connecting to server. Please try again.");
                _ie.eventFailure(tag,_errorObject);
            }
        }){
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                headers.put("Connection","Keep-Alive");
                headers.put("Keep-Alive","300");
                headers.put("X-User-Agent","Android");
                // The token is read from g when the headers are built, so a token stored on g
                // before sending is the one used.
                headers.put("Authorization", "Bearer "+ g.getToken());
                return headers;
            }
            // Volley form-encodes this map as the body because the request has no body of its own.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Search requests send only Id, SearchTerm and Page; if jObj lacks a key, that key
                // and the ones after it are left out, so a missing SearchTerm sends only Id.
                if(tag.equals("search"))
                {
                    try {
                        params.put("Id", jObj.getString("Id"));
                        params.put("SearchTerm", jObj.getString("SearchTerm"));
                        params.put("Page", jObj.getString("Page"));
                    }
                    catch (JSONException jex)
                    {

                    }
                }
                else {
                    // DeviceId and UserId are added before the try block, so they are sent even
                    // when jObj lacks the other keys.
                    params.put("DeviceId", g.getDeviceId_2());
                    params.put("UserId", "" + g.getUserId());
                    try {
                        // Keys are copied in order and the first missing one stops the copy;
                        // without Limit, only Flag is sent from jObj.
                        params.put("Flag", jObj.getString("Flag"));
                        params.put("Limit", jObj.getString("Limit"));
                        params.put("Page", jObj.getString("Page"));
                        params.put("JsonObject", jObj.getString("JsonObject"));
                    } catch (JSONException jex) {

                   }
                }
                return params;
            }
            @Override
            public String getBodyContentType(){
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Same timeout and single-retry policy as callApi.
        jReq.setRetryPolicy(new DefaultRetryPolicy(Constents.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jReq);
    }






    /**
     * Posts jObj as raw JSON and expects plain text back, which is turned into a JSONObject before
     * eventSuccess.
     */
    public void callApiString(final String URL,final String tag, final JSONObject jObj) {
        RequestQueue queue = getQueue();

        StringRequest jreq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Removes every forward slash from the reply, then nests it under "epg" beside
                    // a channelId taken from jObj's "Id"; org.json accepts the unquoted channelId
                    // key. A reply [{"Title":"News"}] with Id "7" becomes
                    // {"epg":[{"Title":"News"}],channelId:"7"}.
                    JSONObject jData = new JSONObject("{\"epg\":" + response.replaceAll("\\/", "") + ",channelId:\"" + jObj.getString("Id") + "\"}");
                    _ie.eventSuccess(tag,jData);
                }
                 catch (JSONException jex) {
                    // Unparsable text or a missing Id is reported as a parse error.
                    _errorObject.setSubject("Error");
                    _errorObject.setMessage("Error while parsing server data.");
                    _ie.eventFailure(tag, _errorObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As in callApi the three checked kinds switch the tag to "network", but all three
                // show the same connection message here.
                _errorObject.setMessage("We are facing technical difficulties, please re-try after few minutes.");
                String displayErrorFor = tag;
                if(error instanceof NetworkError) {
                    _errorObject.setMessage("Cannot connect to Internet...Please check your connection!");
                    displayErrorFor = "network";
                }
                else if (error instanceof AuthFailureError) {
                    _errorObject.setMessage("Cannot connect to Internet...Please check your connection!");
                    displayErrorFor = "network";
                }
                else if (error instanceof TimeoutError) {
                    _errorObject.setMessage("Cannot connect to Internet...Please check your connection!");
                    displayErrorFor = "network";
                }
                _errorObject.setSubject("Error");
                _ie.eventFailure(displayErrorFor,_errorObject);
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                return jObj.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                headers.put("Connection","Keep-Alive");
                headers.put("Keep-Alive","300");
                headers.put("X-User-Agent","Android");
                return headers;
            }


        };

        jreq.setRetryPolicy(new DefaultRetryPolicy(Constents.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jreq);
    }


    /**
     * Posts jObj and ignores both the reply and any error, so the caller gets no callback either
     * way.
     */
    public void silentCall(final String URL,final String tag, final JSONObject jObj)
    {
        RequestQueue queue = getQueue();

        JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.POST,URL,jObj,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                    }
                }){
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                headers.put("Connection","Keep-Alive");
                headers.put("Keep-Alive","300");
                headers.put("X-User-Agent","Android");
                return headers;
            }
        };
        jReq.setRetryPolicy(new DefaultRetryPolicy(Constents.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jReq);
    }

    /**
     * Appends the next page of items to the caller's menu list and refreshes the adapter; no
     * IRestHelper callback is made.
     */
    public void callApiLoadMore(final String URL,final String tag, final JSONObject jObj,final iconItemRendrerRecycle adapter,final List<ValueObjectBase> menu){
        RequestQueue queue = getQueue();

        JsonObjectRequest jReq = new JsonObjectRequest(Request.Method.POST,URL,jObj,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try {
                    // Missing totalPages or currentPage raises JSONException before any item is
                    // read, so that page adds nothing.
                    JSONObject metaData = new JSONObject(response.getString("metaData"));
                    metaData.getString("totalPages");
                    metaData.getString("currentPage");
                    JSONArray newList =  new JSONArray(response.getString("data"));
                    for(int j=0;j<newList.length();j++)
                    {
                        // If an item fails to parse, the items added before it stay in menu, and
                        // the adapter below still shows them.
                        ValueObjectBase tmpCat = new ValueObjectBase(newList.getJSONObject(j));
                        menu.add(tmpCat);
                    }
                }
                catch (JSONException jex)
                {

                }
                // Runs after success or a parse failure, so items appended before a failure are
                // shown.
                adapter.notifyDataSetChanged();
            }
        },
                new Response.ErrorListener()
                {
                    // Network errors leave menu unchanged and do not refresh the adapter.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                    }
                }){
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                headers.put("Connection","Keep-Alive");
                headers.put("Keep-Alive","300");
                headers.put("X-User-Agent","Android");
                return headers;
            }
        };
        jReq.setRetryPolicy(new DefaultRetryPolicy(Constents.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jReq);
    }

}
