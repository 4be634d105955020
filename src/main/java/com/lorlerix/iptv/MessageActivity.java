/*
 * Shows a paged list of items that the server returns for one parent item, and opens a message
 * screen for the row that is tapped. handleIntent sends the request for page 1 through RestHelper,
 * whose reply comes back through eventSuccess or eventFailure. eventSuccess passes it to
 * renderResponse, which appends the rows through UpdateLists. UpdateLists also installs a scroll
 * listener, and that listener asks for the next page when the list end shows. The fields isLoading
 * and hasRecord, together with _pageNumber and the shared request body jObj, control which page is
 * requested and when.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import helpers.Constents;
import helpers.IRestHelper;
import helpers.IconItemRandrer;
import helpers.RestHelper;
import helpers.SmartHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements IRestHelper {
    private Context ctx;
    private String SearchWord;
    /**
     * Page to request next. It rises by one on each scroll load and drops back by one if that load
     * fails.
     */
    private int _pageNumber = 1;
    private ListView grid;
    private RestHelper restHelper;
    IconItemRandrer adapter;
    /**
     * Request body kept from the first call, so paging changes only its "Page" entry. The
     * renderResponse parameter of the same name shadows this field.
     */
    public JSONObject jObj;
    public ProgressDialog dialog;
    public  List<ValueObjectBase> _menu;
    private GlobalClass globalVars;
    private String deviceId;
    private ValueObjectBase dataObj;
    private TextView txtView;
    /**
     * True from a scroll-triggered request until its reply is handled. onScroll fires many times
     * while the end is in view, so this stops duplicate page requests.
     */
    private Boolean isLoading=false;
    /**
     * Cleared once the server reports the last page, or a short or empty page, so scrolling stops
     * asking for more.
     */
    private Boolean hasRecord=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ctx =this;
        restHelper=new RestHelper(this,ctx);
        handleIntent(getIntent());
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void handleIntent(Intent intent) {
        dialog  =new ProgressDialog(ctx);
        if (SmartHelper.hasActiveInternetConnection(ctx)) {
            txtView=(TextView) findViewById(R.id.display_txt);
            GlobalClass globalClass = (GlobalClass)getApplicationContext();
            deviceId = globalClass.getDeviceId_2();
            dataObj=(ValueObjectBase)intent.getSerializableExtra("DataObj");
            // With no "DataObj" extra, the item saved in the application object is reused. A new
            // one is saved there for later launches.
            if (dataObj==null){
                dataObj=globalClass.getIntentObj();
            }else {
                globalClass.setIntentObject(dataObj);
            }
            this.setTitle(dataObj.getLabel());
            this.SearchWord="";
            grid=(ListView) findViewById(R.id.MenuGrid);
            grid.requestFocus();
            _menu=new ArrayList<ValueObjectBase>();
            dialog.setMessage(this.getResources().getString(R.string.loading));
            dialog.show();
            // The first page is requested with the body that paging reuses. The dialog shown above
            // is hidden in eventSuccess or eventFailure.
            jObj = SmartHelper.smartListBody(deviceId, globalClass.getUserId(), dataObj, Constents.DEFAULT_LIMIT, _pageNumber);
            restHelper.callApi(Constents.Server + "v2/smartlist/", "list",jObj);
            // The adapter wraps _menu itself, so rows added to that list appear after
            // notifyDataSetChanged.
            adapter=new IconItemRandrer(this,_menu,R.layout.thumblayout,R.drawable.list_selector);
            grid.setAdapter(adapter);
        }else{
            // No request is made here, so the list stays empty.
            SmartHelper.openNetworkDialog(this,ctx);
        }
    }
    /**
     * Reads the "metaData" and "data" entries, which arrive as JSON text. The pages are compared
     * as strings: with totalPages "3", currentPage "3" ends paging, while currentPage "1" with 20
     * items keeps it on. 15 items end paging on any page.
     */
    private void renderResponse(JSONObject jObj){
        JSONArray items = null;
        try {
            JSONObject metaDataObj = new JSONObject(jObj.getString("metaData"));
            String totalPages = metaDataObj.getString("totalPages");
            String currPage = metaDataObj.getString("currentPage");
            items = new JSONArray(jObj.getString("data"));
            if(currPage.equals(totalPages) || items.length()< 20 ){
                hasRecord=false;
            }else {
                hasRecord=true;
            }
            if(items.length()<=0){
                hasRecord=false;
                txtView.setText("No Record Found");
            }
        } catch (JSONException e) {
            dialog.setMessage(this.getResources().getString(R.string.error_message));
            dialog.show();
        }
        UpdateLists(items);
        // Reset only after the rows are appended, so the next scroll to the end can load another
        // page.
        isLoading=false;
    }
    /**
     * Appends the rows and reinstalls both listeners on each call, replacing the earlier ones.
     * Those listeners read _menu and the fields only when an event happens.
     */
    public void UpdateLists(JSONArray jArray) {
        try {
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    // If one entry fails to parse, the rows added before it are kept.
                    _menu.add(new ValueObjectBase(jArray.getJSONObject(i)));
                }
                // Only the first page moves selection to the top. Later pages keep the user's
                // scroll position.
                if(_pageNumber <=1 && jArray.length() > 0) {
                    grid.setSelection(0);
                    grid.requestFocus();
                }
            }else {
                dialog.setMessage("No message found!");
                dialog.show();
            }
        }
        catch (JSONException e){
            dialog.setMessage("No message found!");
            dialog.show();
        }
        adapter.notifyDataSetChanged();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> view, View v, int position, long id) {
                // The position indexes _menu directly, as the adapter shows that same list.
                ValueObjectBase obj = _menu.get(position);
                SoftErrors soft   = new SoftErrors();
                soft.setMessage(obj.getBasicDescription());
                soft.setSubject(obj.getLabel());
                soft.setPublishedAt(null);
                SmartHelper.StartMessageIntent(ctx,soft);
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is reached
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0){
                        if(!isLoading && hasRecord ){
                            isLoading=true;
                            _pageNumber=_pageNumber + 1;
                            try {
                                // Only "Page" is overwritten. Every other field of the first
                                // request is sent again unchanged.
                                jObj.put("Page",_pageNumber);
                                dialog.setMessage(getResources().getString(R.string.loading));
                                dialog.show();
                                restHelper.callApi(Constents.Server + "v2/smartlist/", "list",jObj);
                            }catch (JSONException e){
                                dialog.setMessage(getResources().getString(R.string.error_message));
                                dialog.show();
                            }
                        }
                    }
                }
            }
        );
    }
    @Override
    public void eventSuccess(String tag, JSONObject result) {
        // Dismissed first, so an error that renderResponse shows stays in view.
        dialog.dismiss();
        renderResponse(result);
    }

    @Override
    public void eventFailure(String errMsg, SoftErrors errorObj){
        dialog.dismiss();
        // The failed page is asked for again at the next scroll to the end.
        if (isLoading) {
            _pageNumber = _pageNumber - 1;
            isLoading = false;
        }
        // The error object from the failed call is shown on the message screen.
        SmartHelper.StartMessageIntent(ctx,errorObj);
    }
}
