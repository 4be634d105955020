/*
 * Shows details for a movie or series item and plays it or one of its episodes. onCreate takes the
 * item and decides between two paths. "MenuItem" and "drama" items load their seasons from the
 * server through loadApiData, and any other flag is shown directly through updateContent. A "list"
 * reply reaches renderResponse, which adds one button per season and keeps each season's episode
 * JSON in epList. It then shows season 0 through renderEpisodesList. That method refills
 * epMenuList, which the adapter shares, and shows the first episode's details. Because
 * updateContent also sets PlayBtnObject, the play button starts whichever item was shown last.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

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

public class MovieActivity extends Activity implements  IRestHelper{

    private IconItemRandrer adapter;
    private TextView title,description;
    private TextView actorTxt,genreTxt,durationTxt,ratingTxt,hdTxt,directorTxt,subscribedTxt,yearTxt,audioTxt;
    private HorizontalScrollView seasonsScrollView;
    private GlobalClass globalVars;
    private ImageView thumb;
    private Context ctx;
    private LinearLayout seasonsPanel;
    private Intent intent;
    private ValueObjectBase dataObj;
    private String deviceId;
    private Button playBtn;
    private ListView episodeList;
    /**
     * Raw JSON text of each season's "children", indexed by season position. The text is parsed
     * again each time that season is chosen.
     */
    private String[] epList;
    /**
     * Same list instance the adapter holds. It is cleared and refilled, never replaced, so the
     * adapter sees the changes.
     */
    private List<ValueObjectBase> epMenuList;
    /**
     * Item started by the play button. updateContent sets it, and it stays null until content is
     * shown.
     */
    private ValueObjectBase PlayBtnObject;
    private RestHelper restHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        intent = getIntent();
        ctx=this;
        // Set before loadApiData can run below, which reads the user id from it.
        globalVars=(GlobalClass)getApplicationContext();
        restHelper=new RestHelper(this,ctx);
        subscribedTxt   = (TextView)findViewById(R.id.subscribedTxt);
        genreTxt        = (TextView)findViewById(R.id.genreTxt);
        actorTxt        = (TextView)findViewById(R.id.actorTxt);
        directorTxt     = (TextView)findViewById(R.id.directorTxt);
        description     = (TextView)findViewById(R.id.description);
        hdTxt           = (TextView)findViewById(R.id.hdTxt);
        audioTxt        =(TextView)findViewById(R.id.audioTxt);
        ratingTxt       = (TextView)findViewById(R.id.ratingTxt);
        yearTxt         = (TextView)findViewById(R.id.yearTxt);
        durationTxt     = (TextView)findViewById(R.id.durationTxt);
        title           = (TextView)findViewById(R.id.title);
        thumb           = (ImageView)findViewById(R.id.thumb);
        playBtn         = (Button)findViewById(R.id.playBtn);
        seasonsScrollView =(HorizontalScrollView)findViewById(R.id.seasonsScrollView);
        seasonsPanel    =(LinearLayout)findViewById(R.id.seasonsPanel);
        episodeList     =(ListView)findViewById(R.id.episodeList);
        GlobalClass g =(GlobalClass)getApplicationContext();
        deviceId=g.getDeviceId_2();
        // With no "DataObj" extra, the item saved in the application object is reused. A new one
        // is saved there for later launches.
        dataObj=(ValueObjectBase)intent.getSerializableExtra("DataObj");
        if (dataObj==null){
            dataObj=g.getIntentObj();
        }else {
            g.setIntentObject(dataObj);
        }
        // Only the value 1 shows the play button. Any other value shows the subscription text
        // instead.
        if(dataObj.geIstSubscribed() == 1 )   {
            playBtn.setVisibility(View.VISIBLE);
            subscribedTxt.setVisibility(View.GONE);
        }else {
            playBtn.setVisibility(View.GONE);
            subscribedTxt.setVisibility(View.VISIBLE);
        }

        String flag=dataObj.getFlag();
        // These two flags mean the item's playable children must be fetched. Any other item is
        // shown as it is.
        if(flag.equals("MenuItem") || flag.equals("drama")){
            loadApiData();
        }else{
            updateContent(dataObj);
        }
        title.setText(dataObj.getLabel());
        this.setTitle(dataObj.getLabel());

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A series without episodes has nothing to play.
                if (PlayBtnObject == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(ctx, VideoPlayer.class);
                intent.putExtra("DataObj", PlayBtnObject);
                intent.putExtra("index",1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void eventSuccess(String tag, JSONObject result) {
        // Replies with other tags are ignored.
        switch(tag){
            case "list":
                renderResponse(result);
            break;
        }
    }
    /**
     * Failures are not shown. The screen keeps what the layout or updateContent last set.
     */
    @Override
    public void eventFailure(String errMsg, SoftErrors errorObj) {

    }
    /**
     * Points the play button at d first, then fills the detail views from d and its meta object. A
     * JSON error stops filling partway, so views not yet reached keep their earlier text.
     */
    private void updateContent(ValueObjectBase d){
        PlayBtnObject=d;
        try {
            JSONObject mObj = d.getMetaObject();
            String quality;
            // Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" shows SD.
            Boolean hdContent = Boolean.valueOf(mObj.getString("HDContent"));
            if (hdContent){
                quality ="HD";
            }else{
                quality ="SD";
            }
            description.setText(d.getBasicDescription());
            durationTxt.setText(d.getDuration());
            ratingTxt.setText(mObj.getString("Rating"));
            genreTxt.setText(getResources().getString(R.string.genre)+mObj.getString("Genre"));
            actorTxt.setText(getResources().getString(R.string.actors)+mObj.getString("Actors"));
            directorTxt.setText(getResources().getString(R.string.director)+mObj.getString("Director"));
            hdTxt.setText(quality);
            audioTxt.setText(mObj.getString("AudioType"));
            yearTxt.setText(mObj.getString("Year"));
            String thumbURL=d.getThumbnail();
            // Remote thumbnails are loaded by URL, otherwise looked up as a drawable
            boolean nw=thumbURL!=null && thumbURL.contains("://");
            // The text "null" counts as no thumbnail, and the previous image stays.
            if(thumbURL!=null && !thumbURL.contentEquals("null")) {
                if(nw){
                    Picasso.with(ctx)
                            .load(thumbURL)
                            .placeholder(R.drawable.ic_launcher)
                            .error(R.drawable.ic_launcher)
                            .into(thumb);
                }else{
                    try {
                        // getIdentifier returns 0 when no drawable has that name.
                        int id = getResources().getIdentifier(thumbURL, "drawable", getPackageName());
                        thumb.setImageResource(id);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {

        }
    }
    /**
     * Each item in "data" is one season, and its "children" text holds the episodes.
     */
    private void renderResponse(JSONObject jObj){
        try {
            String data=jObj.getString("data");
            JSONArray items = new JSONArray(data);
           // With a single season the strip is not made visible here, though its button is still
           // added.
           if(items.length()>1){
               seasonsScrollView.setVisibility(View.VISIBLE);
           }
            epList=new String[items.length()];
            for(int i = 0 ; i < items.length(); i++){
                JSONObject ep=items.getJSONObject(i);
                ValueObjectBase d = new ValueObjectBase(ep);
                epList[i]=ep.getString("children");
                Button button = new Button(ctx);
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLp.setMargins(0, 0, 5, 0);
                button.setLayoutParams(buttonLp);
                button.setText(d.getLabel());
                // The tag holds the season position for the click listener. For example, the third
                // button gets id 1002 and tag 2, and a tap calls renderEpisodesList(2).
                button.setId(1000 + i);
                button.setTag(i);
                button.setBackgroundResource(R.drawable.green_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index=(int) view.getTag();
                        renderEpisodesList(index);
                    }
                });
            seasonsPanel.addView(button);
            }
            epMenuList=new ArrayList<ValueObjectBase>();
            adapter=new IconItemRandrer(this,epMenuList,R.layout.sub_menu_layout,R.drawable.list_selector);
            episodeList.setAdapter(adapter);
            // The first season is shown by default.
            renderEpisodesList(0);
            episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> view, View v, int position, long id) {
                    ValueObjectBase obj = epMenuList.get(position);
                    Intent intent = new Intent();
                    intent.setClass(ctx, VideoPlayer.class);
                    intent.putExtra("DataObj", obj);
                    // The index passed is the row's position within the current season.
                    intent.putExtra("index",position);
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartHelper.freeMemory();
    }
    /**
     * Parses the chosen season's stored JSON, swaps the shared list's contents, shows the list,
     * and fills the details from its first episode. get(0) throws on an empty season, and the
     * catch below handles that.
     */
    private void renderEpisodesList(int ind){
        try {
            JSONArray jArry= new  JSONArray(epList[ind]);
            epMenuList.clear();
            epMenuList.addAll(this.getChildren(jArry));
            episodeList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            updateContent(epMenuList.get(0));
        } catch (JSONException | IndexOutOfBoundsException e) {
            // No season, or a season without episodes, leaves the list empty.
            e.printStackTrace();
        }
    }
    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped, and the
     * rest are kept.
     */
    private ArrayList<ValueObjectBase> getChildren( JSONArray kidsArry){
        ArrayList<ValueObjectBase> localChildren =new ArrayList<ValueObjectBase>();
        if(kidsArry != null){
            for(int i = 0 ; i < kidsArry.length(); i++){
                try {
                    ValueObjectBase newObj = new ValueObjectBase(kidsArry.getJSONObject(i));
                    localChildren.add(newObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return localChildren;
    }
    private void loadApiData(){
        JSONObject jObj=new JSONObject();
        try{
            JSONObject  mObj=dataObj.getMetaObject();
            // The id is placed into JSON text built by concatenation and sent as a string value,
            // not a nested object. For example, id 42 gives
            // {"Id":"42","Flag":"LeafNodesWithPlayable"}.
            String JsonObject="{\"Id\":\""+ dataObj.getID()+"\",\"Flag\":\"LeafNodesWithPlayable\"}";
            jObj.put("DeviceId",this.deviceId);
            jObj.put("UserId",globalVars.getUserId());
            jObj.put("Flag", "LeafNodesWithPlayable");
            jObj.put("Limit",10);
            jObj.put("Page",0);
            jObj.put("JsonObject",JsonObject);
            jObj.put("SearchTerm","");
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The reply carries the tag "list", which eventSuccess routes to renderResponse.
        restHelper.newApiCall(Constents.Server + "v4/smartlist/", "list",jObj,globalVars);
    }
}
