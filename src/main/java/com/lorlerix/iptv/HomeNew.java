/*
 * Builds a home screen that asks the server for a list and shows each returned section as a titled
 * horizontal row, plus a search panel that swaps those rows for a grid of results. onCreate waits
 * one second when offline, then displayActivity inflates the layout, reads the DataObj extra and,
 * if a network is up, sends the "list" request. RestHelper reports back through eventSuccess, and
 * the handler name there picks renderResponse or renderSearchResponse. Each row fetches further
 * pages when it is scrolled to its end. The search grid draws from _menu through adapterSearch, so
 * results are written into that list and the adapter is then notified.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helpers.Constents;
import helpers.IRestHelper;
import helpers.IconItemRandrer;
import helpers.RestHelper;
import helpers.SmartHelper;
import helpers.iconItemRendrerRecycle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNew extends Activity implements EventNotifier, IRestHelper {
    private Authorization auth;
    private TextView deviceIdView;
    private GlobalClass globalVars;
    private RelativeLayout loadingPanel;
    private boolean hasNetwork;
    private String deviceId;
    private ImageView cronoLogo;
    private ImageView msgIcon;
    private Button searchBtnMain;
    private Button reload;
    private EditText keywordsTxt;
    private TextView searchResults;
    private LinearLayout listContainer;
    private Handler handler;
    private Runnable delayRunnable;
    private LinearLayout searchLayout;
    private int backButtonCount;
    private Context ctx;
    private RestHelper restHelper;
    String SearchWord;
    private ScrollView scrollViewContainer;
    private RelativeLayout searchPanel;
    private ValueObjectBase dataObj;
    /**
     * Created once in onCreate and used for the offline notice and the authorizing message, and
     * dismissed in onDestroy.
     */
    public ProgressDialog dialog;
    /**
     * The backing list of adapterSearch; the two are created together in displayActivity, so
     * results must go into this same instance for the grid to show them.
     */
    public List<ValueObjectBase> _menu ;
    IconItemRandrer adapterSearch;
    private GridView grid;
    String version;
    String OsName ;


    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        SmartHelper.init(getApplicationContext());
        ctx = this;
        restHelper = new RestHelper(this, ctx);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            setTitle(getResources().getString(R.string.app_name) + " " + pInfo.versionName);

        } catch (Exception e) {
            // If the lookup fails, version stays null and the title is not changed.
            Log.e("HomeNew", "An impossible exception", e);
        }
        dialog = new ProgressDialog(this);
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        // Offline: the connect message shows for 1000 ms, then the screen is built anyway;
        // displayActivity checks the network again and opens the network dialog if it is still
        // down.
        if(!hasNetwork){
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
        }else{
            displayActivity();
        }

    }
    public void PreEvent() {
        dialog.setMessage(getResources().getString(R.string.authorizing));
        dialog.show();
    }
    /**
     * Inflates a fresh layout on each call, so reLoadMenu also gets new views, a new empty _menu
     * and a new adapter. Every handler below uses the views found here, so none of them may run
     * before this.
     */
    private void displayActivity(){
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        setContentView(R.layout.activity_home_new);
        deviceIdView = (TextView) findViewById(R.id.deviceId);
        searchPanel = (RelativeLayout) findViewById(R.id.searchPanel);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        searchBtnMain = (Button) findViewById(R.id.searchBtnMain);
        keywordsTxt = (EditText) findViewById(R.id.keywords);
        searchResults = (TextView) findViewById(R.id.searchResults);
        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        listContainer = (LinearLayout) findViewById(R.id.listContainer);
        grid = (GridView)findViewById(R.id.MenuGrid);

        scrollViewContainer = (ScrollView) findViewById(R.id.scrollViewContainer);
        _menu = new ArrayList<ValueObjectBase>();
        adapterSearch = new IconItemRandrer(HomeNew.this, _menu, R.layout.menulayout, R.drawable.list_selector_blk);
        grid.setAdapter(this.adapterSearch);
        reload = (Button) findViewById(R.id.reLoadBtn);
        cronoLogo = (ImageView) findViewById(R.id.crono_logo);
        // Later code needs this extra: both request builders read its id, and loadApiData also
        // reads its flag.
        this.dataObj = (ValueObjectBase) getIntent().getSerializableExtra("DataObj");
        searchBtnMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scrollViewContainer.setVisibility(View.GONE);
                searchPanel.setVisibility(View.VISIBLE);
                keywordsTxt.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // globalVars, deviceId and OsName are set only on this branch, and loadApiData relies on
        // them.
        if(hasNetwork) {
            this.globalVars = (GlobalClass) getApplicationContext();
            this.deviceId =this.globalVars.getDeviceId_2();
            OsName = globalVars.getOs();
            this.globalVars.setIntentObject(null);
            deviceIdView.setText("Device Id:" + deviceId.toUpperCase());
            loadApiData();
        } else {
            SmartHelper.openNetworkDialog(this, ctx);
        }
    }
    /**
     * A Flag in the object's meta data overrides getFlag(). The request asks for page 0 with a
     * limit of 20, and the reply comes back to eventSuccess as "list". For example, id 7 and flag
     * M put the string {"Id":"7","Flag":"M"} into JsonObject as text, not as a nested object.
     */
    private void loadApiData(){
        JSONObject jsonP = new JSONObject();
        searchResults.setText(R.string.loading);
        String dataFlag = this.dataObj.getFlag();
        try {
                dataFlag = this.dataObj.getMetaObject().optString("Flag", dataFlag);
                final String jsonString = "{\"Id\":\"" + this.dataObj.getID() + "\",\"Flag\":\"" + dataFlag + "\"}";
                jsonP.put("DeviceId", deviceId);
                jsonP.put("UserId", this.globalVars.getUserId());
                jsonP.put("Flag", dataFlag);
                jsonP.put("Limit", 20);
                jsonP.put("Page", 0);
                jsonP.put("JsonObject", jsonString);
                jsonP.put("SearchTerm", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        restHelper.newApiCall(Constents.Server + "v4/smartlist/", "list", jsonP, this.globalVars);
    }

    /**
     * Turns a view's tag into a key press. "search" maps to the blue programme key, and any other
     * tag must be a decimal key code because it goes to Integer.parseInt. Both a down and an up
     * event are sent, so handlers see a full press.
     */
    public void optClickHandler(final View view){
        final String tag = (String)view.getTag();
        int keyToPress = 0;
        switch(tag){
            case "search":
                keyToPress = KeyEvent.KEYCODE_PROG_BLUE;
                break;
            default:
                keyToPress = Integer.parseInt(tag);
        }
        this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyToPress));
        this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyToPress));
    }

    /**
     * Empties the grid before the request so old results do not show while loading; the reply
     * arrives as "search".
     */
    private void loadSearchApiData(){
       _menu.clear();
       adapterSearch.notifyDataSetChanged();
       JSONObject jsonP = new JSONObject();
       try {
           jsonP.put("DeviceId", deviceId);
           jsonP.put("UserId", this.globalVars.getUserId());
           jsonP.put("Id", dataObj.getID());
           jsonP.put("Page", 0);
           jsonP.put("SearchTerm", keywordsTxt.getText());
       } catch (JSONException e) {
            e.printStackTrace();
       }
        restHelper.newApiCall(Constents.Server + "v4/search-vod/", "search", jsonP, this.globalVars);
    }
    /**
     * The tag "search" starts a search and keeps the rows hidden until renderSearchResponse
     * decides what to show; any other tag cancels and brings the rows back.
     */
    public void searchClickListener(View v){
       String tag = (String) v.getTag();
       if (tag.equals("search")) {
           closeSearchPanel();
           searchResults.setText(R.string.loading);
           searchLayout.setVisibility(View.VISIBLE);
           loadSearchApiData();
       } else {
           scrollViewContainer.setVisibility(View.VISIBLE);
           closeSearchPanel();
       }
   }
    private void showSearchPanel(){
        searchPanel.setVisibility(View.VISIBLE);
        scrollViewContainer.setVisibility(View.GONE);
        keywordsTxt.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
    }
    private void closeSearchPanel(){
        searchPanel.setVisibility(View.GONE);
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(keywordsTxt.getWindowToken(), 0);
    }
    /**
     * The menu key toggles the search panel, and the key is still passed on to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_MENU:
                if( searchPanel.getVisibility() == View.VISIBLE){
                    scrollViewContainer.setVisibility(View.VISIBLE);
                    closeSearchPanel();
                }else{
                    showSearchPanel();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * A null array gives an empty list; an element that fails to parse is skipped and the rest are
     * kept.
     */
    private ArrayList<ValueObjectBase> getChildren(JSONArray children){
        ArrayList<ValueObjectBase> tempChild = new ArrayList<ValueObjectBase>();
        if(children!=null){
            for(int i=0;i<children.length();i++)
                try {
                    tempChild.add(new ValueObjectBase(children.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return tempChild;
    }
    /**
     * The "data" field holds a JSON array as a string. Each element adds three views to
     * listContainer in this order: its upper-cased label, a horizontal RecyclerView of its
     * children, and a one-pixel divider.
     */
    private void renderResponse(JSONObject response){
        this.searchResults.setText("");
        try {
            JSONArray responseData = new JSONArray(response.getString("data"));
            for( int i = 0; i < responseData.length(); i++){
                JSONObject responseObj = responseData.getJSONObject(i);
                final ValueObjectBase currentObj = new ValueObjectBase(responseObj);
                // A missing children field gives an empty row rather than an error.
                JSONArray childrenData = new JSONArray(responseObj.optString("children", "[]"));
                TextView title = new TextView(this);
                title.setText(currentObj.getLabel().toUpperCase());
                title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                title.setTextColor(getResources().getColor(R.color.yellow_hover));
                title.setTextSize(20);

                View line = new View(this);
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(Color.parseColor("#406b798a"));
                final List<ValueObjectBase> menu =  new ArrayList<>();
                LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
                recyclerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                RecyclerView recyclerView = new RecyclerView(this);
                recyclerView.setLayoutManager(recyclerLayoutManager);
                final iconItemRendrerRecycle adapter = new iconItemRendrerRecycle(this, menu);
                recyclerView.setAdapter(adapter);
                // Loads the next page of this row when scrolled to its end
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    // The row arrived holding its first page, so the next request asks for page 2.
                    int page = 1;
                    int overallXScrol = 0;
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        overallXScrol = overallXScrol + dx;
                    }
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Runs only when the row cannot scroll further right and has come to rest.
                        // The first time, page goes from 1 to 2; the next time it goes to 3. Each
                        // request asks for 10 more items, which callApiLoadMore is given this
                        // row's adapter and menu to fill.
                        if (!recyclerView.canScrollHorizontally(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            Log.d("HomeNew", "" + getCurrentItem(recyclerView));
                             recyclerView.scrollToPosition(getCurrentItem(recyclerView)); 
                            page++;
                            JSONObject jsonP = SmartHelper.smartListBody(globalVars.getDeviceId_2(), globalVars.getUserId(), currentObj, 10, page);
                            restHelper.callApiLoadMore( Constents.Server + "v2/smartlist/", "load_more", jsonP, adapter, menu);

                        }
                    }
                });

                listContainer.addView(title);
                listContainer.addView(recyclerView);
                listContainer.addView(line);
                // Children are added after the row's views are attached, and then the adapter is
                // notified once.
                menu.addAll(getChildren(childrenData));
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartHelper.freeMemory();
    }
    /**
     * The cast holds because every row built in renderResponse gets a LinearLayoutManager.
     */
    private int getCurrentItem(RecyclerView recyclerView){
        return ((LinearLayoutManager)recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
    }
    /**
     * metaData must be a JSON string holding a boolean showLorlerixLogo. If that key is absent,
     * getBoolean throws and the error message is shown in place of results.
     */
    private void renderSearchResponse(JSONObject response){
        try {
            JSONObject metaData = new JSONObject(response.getString("metaData"));
            metaData.getBoolean("showLorlerixLogo");
            JSONArray responseData = new JSONArray(response.getString("data"));
            // An empty result hides the grid, shows the no-results text and brings the rows back.
            if (responseData.length() == 0) {
                this.searchLayout.setVisibility(View.GONE);
                this.searchResults.setText(R.string.no_search);
                this.scrollViewContainer.setVisibility(View.VISIBLE);
            } else {
                this.searchResults.setText("");
                _menu.clear();
                for (int i = 0; i < responseData.length(); i++) {
                    ValueObjectBase obj = new ValueObjectBase(responseData.getJSONObject(i));
                    _menu.add(obj);
                }
                adapterSearch.notifyDataSetChanged();
                // The listener is set again on each search and reads _menu at click time, so the
                // tapped position maps to the current results and opens MovieActivity with that
                // item as DataObj.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
                        ValueObjectBase local_obj = _menu.get(position);
                        Intent intent = new Intent();
                        intent.setClass(ctx, MovieActivity.class);
                        intent.putExtra("DataObj", local_obj);
                        ctx.startActivity(intent);
                    }
                });
            }
        } catch (JSONException e) {
            this.searchResults.setText(R.string.error_message);
        }

        SmartHelper.freeMemory();
    }
    /**
     * Routes replies by the handler name given to newApiCall; names other than "list" and "search"
     * do nothing here.
     */
    public void eventSuccess(String ApiHandler, JSONObject response){

        switch(ApiHandler){
            case "list":
                renderResponse(response);
                break;
            case "search":
                renderSearchResponse(response);
                break;
        }
    }
    public void eventFailure(String ApiHandler, SoftErrors errObj){
    }
    public void notifier(){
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
    /**
     * Clears the app cache before the screen closes.
     */
    public void onBackPressed(){
        AppUtils.deleteCache(getApplicationContext());
        finish();
        super.onBackPressed();
    }


    public void openReadKey(View v){
        Intent intent = new Intent();
        intent.setClass(this, ReadKeys.class);
        startActivity(intent);
    }
    /**
     * Rebuilds the whole screen and, when online, requests the list again.
     */
    public void reLoadMenu(View v){
        displayActivity();
    }
}
