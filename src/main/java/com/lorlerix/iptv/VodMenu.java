/*
 * Shows the titles of one video-on-demand category in a grid. onCreate reads the category from the
 * "DataObj" extra and binds the grid to the shared _menu list. It then asks v2/smartlist/ for page
 * 1 of at most DEFAULT_LIMIT titles. RestHelper answers through eventSuccess, which appends the
 * parsed titles and refreshes the adapter, or through eventFailure, which shows either a network
 * dialog or the message screen. Clicking a cell starts MovieActivity with that title.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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

/**
 * The titles of one video on demand category, fetched from the server. A click opens the title's
 * details.
 */
public class VodMenu extends Activity implements IRestHelper {
    private Context ctx;
    private GridView grid;
    private TextView txtView;
    private ValueObjectBase dataObj;
    /**
     * The adapter holds this same list object, so appending to it and calling notifyDataSetChanged
     * is how new titles appear. Replacing the list would leave the grid showing the old one.
     */
    private final List<ValueObjectBase> _menu = new ArrayList<>();
    private IconItemRandrer adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_menu);
        ctx = this;
        GlobalClass globalVars = (GlobalClass) getApplicationContext();
        // A "DataObj" extra is required: without it, getLabel on the next line fails on null.
        dataObj = (ValueObjectBase) getIntent().getSerializableExtra("DataObj");
        setTitle(dataObj.getLabel());
        ((TextView) findViewById(R.id.deviceId)).setText("Device Id:" + globalVars.getDeviceId_2().toUpperCase());
        txtView = (TextView) findViewById(R.id.display_txt);
        txtView.setText(R.string.loading);
        grid = (GridView) findViewById(R.id.MenuGrid);
        adapter = new IconItemRandrer(this, _menu, R.layout.menulayout, R.drawable.list_selector_blk);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(ctx, MovieActivity.class);
                // The position indexes _menu directly, which is valid because the adapter renders
                // the very same list.
                intent.putExtra("DataObj", _menu.get(position));
                startActivity(intent);
            }
        });

        // Only the first page is requested, so a category with more than DEFAULT_LIMIT titles
        // shows just that many here.
        JSONObject jobj = SmartHelper.smartListBody(globalVars.getDeviceId_2(), globalVars.getUserId(), dataObj, Constents.DEFAULT_LIMIT, 1);
        new RestHelper(this, ctx).callApi(Constents.Server + "v2/smartlist/", "list", jobj);
    }

    @Override
    public void eventSuccess(String tag, JSONObject response) {
        try {
            // The "data" value is read as text and then parsed as an array. If parsing fails
            // partway, titles already added stay and the error is dropped.
            JSONArray arr = new JSONArray(response.getString("data"));
            for (int i = 0; i < arr.length(); i++) {
                _menu.add(new ValueObjectBase(arr.getJSONObject(i)));
            }
        } catch (JSONException ex) {
        }
        // An empty result replaces the loading text with no_record; otherwise the text is cleared.
        txtView.setText(_menu.isEmpty() ? getResources().getString(R.string.no_record) : "");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void eventFailure(String tag, SoftErrors error) {
        // Only the tag "network" opens the connection dialog, whose Close button finishes this
        // screen. Any other tag sends the error to the message screen.
        if (tag.equals("network"))
            SmartHelper.openNetworkDialog(this, ctx);
        else
            SmartHelper.StartMessageIntent(ctx, error);
    }
}
