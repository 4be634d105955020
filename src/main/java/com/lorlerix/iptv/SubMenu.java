/*
 * Lists live TV channels from the local database and plays the chosen one in a preview player that
 * can be enlarged to full screen. The ID of the object passed as "DataObj" picks the query: one
 * genre, all channels or favourites. onCreate sets the default sort and a match-all search.
 * handleIntent binds the views and listeners, and loadSubMenu builds the list, whose listeners
 * UpdateLists installs. Focusing a row loads its programme guide after a delay, the first click
 * previews the channel and a second click on the same row goes full screen. Server replies come
 * back through eventSuccess and eventFailure, and guide data is cached in DbHelper before it is
 * drawn.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;

import com.lorlerix.VideoManager;
import com.loveplusplus.update.UpdateChecker;

import helpers.Constents;
import helpers.DbHelper;
import helpers.IRestHelper;
import helpers.IconItemRandrer;
import helpers.RestHelper;
import helpers.SmartHelper;
import helpers.StatsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RestHelper is built with this activity as its listener, so replies to callApiString arrive in
 * eventSuccess or eventFailure under the method name passed with the call, such as "favourite" or
 * "epg".
 */
public class SubMenu extends Activity implements IRestHelper {
    public ProgressDialog dialog;
    /**
     * Created in loadSubMenu, then cleared and refilled in place by the sort and search handlers
     * and UpdateLists; every change is followed by adapter.notifyDataSetChanged().
     */
    public List<ValueObjectBase> _menu;
    private TextView fav_txt;
    IconItemRandrer adapter;
    private GlobalClass globalVars;
    private Intent intent;
    private TextView subTitle;
    private TextView nowPlaying, nowPlayingTop;
    private TextView txtView;
    private String deviceId;
    private ValueObjectBase cObj;
    /**
     * isFullScreen changes what the D-pad keys do in onKeyDown. changeNowPlaying is set by
     * UpdateDescriptionPanel so that only the next guide render writes the nowPlayingTop banner.
     */
    private boolean hasNetwork, isFullScreen, enlargeVideo, isLoaded = false, changeNowPlaying;
    private Button sortBtn, sortABtn, sortZBtn, sortDBtn, sortDZBtn, searchBtnMain;
    private RelativeLayout searchPanel, playerViewContainer;
    private EditText keywordsTxt;
    /**
     * SortType is passed to the DbHelper queries as an ordering clause, for example "number ASC".
     * SearchWord is a pattern with % wildcards, and "%" alone matches every channel.
     */
    private String SortType, SearchWord;
    private RestHelper restHelper;
    private LinearLayout descriptionPanel, btnsLayout, sortBtnsLayout, activityLayout;
    private LinearLayout mainActivityLayout;
    private TextView titleTxt, deviceIdView;
    private TableLayout epgTable;

    /**
     * currentIndex is the focused row and previewIndex the row playing in the preview. previewIndex
     * is -1 after a list reload.
     */
    private int currentWidth, previewHeight, _pageNumber = 1, currentIndex = 0, previewIndex = 0, errorCode = 0;
    private long start, end;
    /**
     * runable repeats the stats logging for the previewed channel, and epgRunable is the delayed
     * guide load. Each is removed from its handler before it is replaced, so at most one of each
     * is pending.
     */
    private Runnable runable, epgRunable;
    private Handler statsHandler, epgHandler;
    private AnimationSet animation;
    private VideoView videoView;
    private Animation fadeOut;
    private TextView channelName;
    private RelativeLayout channelNamePanel, layoutFocus, loaderPanel;
    private ImageView cronoLogo;
    private VideoManager vm;
    private String noRecord;
    private static final String EndPoint = "channels/";
    private ListView grid;
    private TextView loadingTxt;
    private Context ctx;

    /**
     * The sort and search defaults must be set before handleIntent, which ends in loadSubMenu and
     * UpdateLists, and those read both fields.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_menu);
        noRecord = getResources().getString(R.string.no_record);
        ctx = this;
        restHelper = new RestHelper(this, ctx);
        intent = this.getIntent();
        SortType = "number ASC";
        SearchWord = "%";
        handleIntent(intent);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Binds every view, builds the channel-name fade, resolves the channel group into cObj and
     * wires the search and sort buttons, then loads the list. The update check is posted 7000 ms
     * later so it does not compete with the first load.
     */
    private void handleIntent(Intent intent) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.checkForDialog(ctx);
            }
        }, 7000);

        dialog = new ProgressDialog(ctx);
        deviceIdView = (TextView) findViewById(R.id.deviceId);
        searchPanel = (RelativeLayout) findViewById(R.id.searchPanel);
        searchBtnMain = (Button) findViewById(R.id.searchBtnMain);
        sortABtn = (Button) findViewById(R.id.titleSortAsc);
        sortZBtn = (Button) findViewById(R.id.titleSortDesc);
        mainActivityLayout = (LinearLayout) findViewById(R.id.mainActivityLayout);

        deviceIdView.setFocusable(false);
        keywordsTxt = (EditText) findViewById(R.id.keywords);
        loadingTxt = (TextView) findViewById(R.id.loadingTxt);
        loaderPanel = (RelativeLayout) findViewById(R.id.loaderPanel);
        cronoLogo = (ImageView) findViewById(R.id.crono_logo);
        videoView = (VideoView) findViewById(R.id.videoView1);
        layoutFocus = (RelativeLayout) findViewById(R.id.layoutFocus);
        playerViewContainer = (RelativeLayout) findViewById(R.id.playerViewContainer);
        activityLayout = (LinearLayout) findViewById(R.id.activityLayout);
        sortBtnsLayout = (LinearLayout) findViewById(R.id.sortBtnsLayout);
        btnsLayout = (LinearLayout) findViewById(R.id.btnsLayout);
        epgTable = (TableLayout) findViewById(R.id.epgTable);
        titleTxt = (TextView) findViewById(R.id.titleTxt);
        channelNamePanel = (RelativeLayout) findViewById(R.id.channelNamePanel);
        channelName = (TextView) findViewById(R.id.ChannelName);
        nowPlaying = (TextView) findViewById(R.id.nowPlaying);
        nowPlayingTop = (TextView) findViewById(R.id.nowPlayingTop);
        // initPlayer runs once here, before any playStream call from UpdateDescriptionPanel.
        vm = new VideoManager(videoView, ctx);
        statsHandler = new Handler();
        epgHandler = new Handler();
        vm.initPlayer();
        fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation
        // for making view visible to invisible
        fadeOut.setInterpolator(new AccelerateInterpolator()); // to make
        // the animation start slow and end fast
        fadeOut.setStartOffset(3000); // Start fading out after 3000 ms
        fadeOut.setDuration(1000); // End animation after 1 second
        // The false argument lets each child animation keep its own interpolator.
        animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        // Without fillAfter an alpha animation snaps back to full opacity when it ends, so the
        // panel is set GONE to keep it hidden. The fade ends 4000 ms after it starts (3000 ms
        // offset plus 1000 ms duration).
        fadeOut
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        channelNamePanel.setVisibility(View.GONE);

                    }
                });
        // The application object is cast to GlobalClass. A "DataObj" extra is stored there, and a
        // launch without the extra reuses the stored object.
        globalVars = (GlobalClass) getApplicationContext();
        deviceId = globalVars.getDeviceId_2();
        deviceIdView.setText("Device Id:" + deviceId.toUpperCase());
        cObj = (ValueObjectBase) intent.getSerializableExtra("DataObj");
        if (cObj == null) {
            cObj = globalVars.getIntentObj();
        } else {
            globalVars.setIntentObject(cObj);
        }
        this.setTitle(cObj.getLabel());
        txtView = (TextView) findViewById(R.id.display_txt);
        fav_txt = (TextView) findViewById(R.id.fav_txt);
        fav_txt.setTypeface(null, Typeface.BOLD);
        subTitle = (TextView) findViewById(R.id.title);
        descriptionPanel = (LinearLayout) findViewById(R.id.descriptionPanel);
        subTitle.setTextColor(getResources().getColor(R.color.main_color));
        txtView.setText(" | For Search / Sort options click menu \"≡\" button.");

        // Unlike showSearchPanel, this leaves the sort buttons visible while the search field
        // takes focus and the keyboard is requested.
        searchBtnMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchPanel.setVisibility(View.VISIBLE);
                keywordsTxt.setText("");
                keywordsTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // UpdateLists appends with addAll, so _menu must be cleared first or the re-sorted rows
        // would follow the old ones.
        sortABtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SortType = "number ASC";
                _pageNumber = 1;
                closeSearchPanel();
                _menu.clear();
                UpdateLists();
            }
        });
        sortZBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SortType = "number DESC";
                _pageNumber = 1;
                closeSearchPanel();
                _menu.clear();
                UpdateLists();
            }
        });
        loadSubMenu(intent);
    }

    /**
     * showSearchPanel and closeSearchPanel swap the search panel with the sort buttons. Only the
     * close hides the soft keyboard, using the window token of keywordsTxt.
     */
    private void showSearchPanel() {
        sortBtnsLayout.setVisibility(View.GONE);
        searchPanel.setVisibility(View.VISIBLE);
        keywordsTxt.setText("");
        keywordsTxt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeSearchPanel() {
        sortBtnsLayout.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keywordsTxt.getWindowToken(), 0);

    }

    /**
     * Toggles the favourite flag of the focused row. DbHelper.setFavorite receives the object
     * while it still holds its old value, and the in-memory flag is flipped afterwards. For
     * example, a value of 1 becomes 0 and the toast says "Removed from favorites". The server is
     * then told with the "favourite" call, and that call is skipped if building the JSON
     * parameters throws.
     */
    private void updateFavorite() {
        // An empty list has no row to mark.
        if (_menu.isEmpty())
            return;
        ValueObjectBase obj = _menu.get(currentIndex);
        DbHelper db = new DbHelper(ctx);
        db.setFavorite(obj);
        int favValue = obj.getFavorite();
        obj.setFavorite(favValue == 1 ? 0 : 1);
        String msg = obj.getFavorite() == 0 ? "Removed from favorites" : "Added to favorites";
        String url = Constents.Server + "v2/favourite/";
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
        JSONObject params = new JSONObject();
        try {
            params.put("Id", obj.getID());
            params.put("DeviceId", deviceId);
            restHelper.callApiString(url, "favourite", params);
        } catch (JSONException e) {
        }
    }

    /**
     * Keys that return true are consumed here; every other key falls through to the Activity's
     * default handling, where BACK finishes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // MENU toggles the search panel and still reaches the default handler.
            case KeyEvent.KEYCODE_MENU:
                if (searchPanel.getVisibility() == View.VISIBLE) {
                    closeSearchPanel();
                } else {
                    showSearchPanel();
                }
                break;
            // In list mode, with no search panel open, RIGHT toggles the focused channel's
            // favourite.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isFullScreen == false && searchPanel.getVisibility() == View.GONE) {
                    updateFavorite();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // In full screen, UP and CHANNEL_UP step to the next channel. previewIndex follows, so
            // after returning to the list a click on that row enlarges again instead of
            // previewing.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (isFullScreen == true) {
                    currentIndex++;
                    // Wraps past the end: with 5 rows, index 4 becomes 5 and then 0.
                    currentIndex = (currentIndex >= _menu.size()) ? 0 : currentIndex;
                    previewIndex = currentIndex;
                    grid.setSelection(currentIndex);
                    UpdateDescriptionPanel(currentIndex);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isFullScreen == true) {
                    currentIndex--;
                    // Wraps below zero: index 0 becomes -1 and then the last row, 4 with 5 rows.
                    currentIndex = (currentIndex < 0) ? _menu.size() - 1 : currentIndex;
                    previewIndex = currentIndex;
                    grid.setSelection(currentIndex);
                    UpdateDescriptionPanel(currentIndex);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Consumed in list mode so that LEFT cannot move focus out of the channel list.
                if (isFullScreen == false && searchPanel.getVisibility() == View.GONE) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // BACK and CENTER first leave full screen; in list mode they close an open search
                // panel, and otherwise BACK leaves the activity.
                if (isFullScreen) {
                    resumePreviewScreen();
                    return true;
                } else {
                    if (searchPanel.getVisibility() == View.VISIBLE) {
                        searchPanel.setVisibility(View.GONE);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves cObj again in the same way as handleIntent and replaces the title with "Live TV".
     * It builds a fresh list and adapter only when a network is available; otherwise it opens the
     * network dialog and loads no rows.
     */
    private void loadSubMenu(Intent intent) {
        final GlobalClass globalVars = (GlobalClass) getApplicationContext();
        SmartHelper.loadAppSettings();
        deviceId = globalVars.getDeviceId_2();
        cObj = (ValueObjectBase) intent.getSerializableExtra("DataObj");
        if (cObj == null) {
            cObj = globalVars.getIntentObj();
        } else {
            globalVars.setIntentObject(cObj);
        }
        this.setTitle("Live TV");
        grid = (ListView) findViewById(R.id.MenuGrid);
        grid.requestFocus();
        _menu = new ArrayList<ValueObjectBase>();
        hasNetwork = SmartHelper.isNetworkAvailable(ctx);
        if (hasNetwork) {
            start = System.currentTimeMillis();
            adapter = new IconItemRandrer(this, _menu, R.layout.sub_menu_layout, R.drawable.list_selector);
            grid.setAdapter(adapter);
            UpdateLists();
        } else {
            SmartHelper.openNetworkDialog(this, ctx);
        }
    }

    /**
     * Switches the preview to the row at index. It cancels the previous channel's stats timer,
     * shows the name overlay, plays the stream and loads the guide. Stats for the new channel are
     * first logged after 2000 ms, then every getStatsUpdateTime() ms because the runnable reposts
     * itself.
     */
    private void UpdateDescriptionPanel(int index) {
        statsHandler.removeCallbacks(runable);
        // Set before loadEPGFromServer so that a guide already cached in the database updates the
        // top banner for this channel.
        changeNowPlaying = true;
        ValueObjectBase selectedObject = _menu.get(index);
        subTitle.setText(selectedObject.getLabel());
        loadEPGFromServer(selectedObject);
        channelName.setText(selectedObject.getLabel());
        ShowChannelName();
        vm.playStream(selectedObject);
        runable = new Runnable() {
            public void run() {
                StatsHelper.LogTvStats(selectedObject.getID(), globalVars.getUserId(), globalVars.getDeviceId_2(), ctx);
                statsHandler.postDelayed(this, globalVars.getStatsUpdateTime());
            }
        };
        statsHandler.postDelayed(runable, 2000);
    }

    /**
     * Clearing the old animation makes startAnimation run the fade again from full opacity, even
     * when the previous fade is still running.
     */
    private void ShowChannelName() {
        channelNamePanel.setAnimation(null);
        // The end of the last fade hid the panel. In full screen each channel change shows it again.
        if (isFullScreen)
            channelNamePanel.setVisibility(View.VISIBLE);
        channelNamePanel.startAnimation(fadeOut);

    }

    /**
     * Loads rows from the database into _menu by appending, so callers clear the list first. It
     * also installs fresh selection and click listeners on every call.
     */
    public void UpdateLists() {
        // The EPG load queued for a row of the old list is dropped, as a click drops it.
        epgHandler.removeCallbacks(epgRunable);
        end = System.currentTimeMillis();
        DbHelper db = new DbHelper(ctx);
        ArrayList<ValueObjectBase> result = null;
        // The sign of the ID chooses the query: 5 runs getChannelsByGenre("5", ...), 0 runs
        // getAllChannels, and any negative ID runs getFavoriteChannels.
        if (cObj.getID() > 0) {
            result = db.getChannelsByGenre(cObj.getID() + "", SortType, SearchWord);
        } else if (cObj.getID() == 0) {
            result = db.getAllChannels(SortType, SearchWord);
        } else {
            result = db.getFavoriteChannels(SortType, SearchWord);
            // An empty favourites list shows the fav_txt hint; a non-empty result hides it again
            // below.
            if (result.size() <= 0) {
                fav_txt.setVisibility(View.VISIBLE);
            }
        }
        if (result.size() > 0) {
            _menu.addAll(result);
            fav_txt.setVisibility(View.GONE);
            descriptionPanel.setVisibility(View.VISIBLE);
            // the last selection may be unset or outside the reloaded list
            int epgIndex = (currentIndex >= 0 && currentIndex < _menu.size()) ? currentIndex : 0;
            // Guide loading for the focused row starts at once, without waiting for a selection
            // event.
            loadEPGFromServer(_menu.get(epgIndex));
            grid.requestFocus();
            // -1 marks no preview, so the next click counts as a first click and only previews.
            // currentIndex stays: the list keeps its focused row and fires no new selection.
            previewIndex = -1;
            adapter.notifyDataSetChanged();
            dismissLoader();
        } else {
            // The empty-result message goes in display_txt; the rows and guide panel are left as
            // they are.
            txtView.setText(noRecord);
            // The cleared list must reach the list view too, or its next layout fails.
            adapter.notifyDataSetChanged();
        }

        // Every focus move shows the loading row and restarts a 2000 ms timer. When focus passes
        // rows 1, 2 and 3 quickly, only row 3's guide is fetched.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView label = (TextView) view.findViewById(R.id.label);
                label.setSelected(true);
                currentIndex = position;
                noEPGData("Loading EPG Please wait...");
                epgHandler.removeCallbacks(epgRunable);
                // load the EPG only once the selection has settled
                epgRunable = new Runnable() {
                    public void run() {
                        // This reads currentIndex when the timer fires, not the position captured
                        // at selection time.
                        ValueObjectBase selectedObject = _menu.get(currentIndex);
                        loadEPGFromServer(selectedObject);
                    }
                };
                epgHandler.postDelayed(epgRunable, 2000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // A first click previews a row and a second click on the same row enlarges it. For
        // example, with previewIndex -1, a click on row 3 plays a preview and sets previewIndex to
        // 3; a second click on row 3 matches and goes full screen. The pending guide load is
        // dropped because a preview loads the guide itself.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                epgHandler.removeCallbacks(epgRunable);
                enlargeVideo = previewIndex == position;
                previewIndex = position;
                if (!enlargeVideo) {
                    UpdateDescriptionPanel(position);
                } else {
                    doFullScreen();
                    return;
                }
            }
        });
    }

    /**
     * The preview sizes are saved only when entering full screen. A repeated call therefore cannot
     * overwrite them with MATCH_PARENT, which resumePreviewScreen would then restore.
     */
    private void doFullScreen() {
        if (isFullScreen == false) {
            toggleViewVisibility(View.GONE);
            channelNamePanel.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams paramsDesc = descriptionPanel.getLayoutParams();
            currentWidth = paramsDesc.width;
            paramsDesc.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            descriptionPanel.setLayoutParams(paramsDesc);
            ViewGroup.LayoutParams paramsView = playerViewContainer.getLayoutParams();
            previewHeight = paramsView.height;
            paramsView.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            playerViewContainer.setLayoutParams(paramsView);
            LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            a.setMargins(0, 0, 0, 0);
            activityLayout.setLayoutParams(a);
            // Shows the channel name, then lets it fade out after 3000 ms.
            ShowChannelName();
        }
        isFullScreen = true;
    }

    /**
     * Restores the sizes saved by doFullScreen. The list area gets a 0.65 weight with margins of
     * 10 dp at the top and right and 2 dp at the bottom, converted to pixels. The list then
     * reselects currentIndex, so it shows the channel last reached with channel up or down.
     */
    private void resumePreviewScreen() {
        isFullScreen = false;
        toggleViewVisibility(View.VISIBLE);
        channelNamePanel.setVisibility(View.GONE);
        ViewGroup.LayoutParams paramsDesc = descriptionPanel.getLayoutParams();
        paramsDesc.width = currentWidth;
        descriptionPanel.setLayoutParams(paramsDesc);
        ViewGroup.LayoutParams paramsView = playerViewContainer.getLayoutParams();
        paramsView.height = previewHeight;
        playerViewContainer.setLayoutParams(paramsView);
        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.65f);
        int dp10px = SmartHelper.dpToPixel(ctx, 10f);
        int dp2px = SmartHelper.dpToPixel(ctx, 2f);
        b.setMargins(0, dp10px, dp10px, dp2px);
        activityLayout.setLayoutParams(b);
        grid.setSelection(currentIndex);
        grid.requestFocus();

    }

    /**
     * Shows or hides the list-mode panels together; the channel-name panel is set separately by
     * each caller.
     */
    private void toggleViewVisibility(int visibility) {
        layoutFocus.setVisibility(visibility);
        sortBtnsLayout.setVisibility(visibility);
        subTitle.setVisibility(visibility);
        epgTable.setVisibility(visibility);
        titleTxt.setVisibility(visibility);
        nowPlayingTop.setVisibility(visibility);
    }

    //=================remote call implementation start===============
    public void playRemoteChannel(JSONObject response) {
        try {
            JSONObject chObject = response.getJSONObject("data");
            if (chObject.length() != 0) {
                ValueObjectBase vObj = new ValueObjectBase(chObject);
                Intent intent = new Intent();
                try {
                    ArrayList<ValueObjectBase> subList = new ArrayList<ValueObjectBase>();
                    int counter = _menu.size();
                    int index = getIndexOfRemoteChannel(vObj);
                    if (counter > Constents.SUBLIST_LIMIT) {
                        index = SmartHelper.getSubListSize(counter, 0, _menu, subList);
                    } else {
                        // This cast holds because loadSubMenu always creates _menu as an
                        // ArrayList.
                        subList = (ArrayList<ValueObjectBase>) _menu;
                    }
                    Class myClass = vObj.getClassObj();
                    intent.setClass(ctx, myClass);
                    intent.putExtra("DataObj", vObj);
                    intent.putExtra("_menu", (Serializable) subList);

                    intent.putExtra("index", index);
                    startActivity(intent);
                } catch (ClassNotFoundException exx) {
                    SmartHelper.openAlertNoAction(getResources().getString(R.string.app_error), ctx);
                } catch (Exception ex) {
                    SmartHelper.openAlertNoAction(getResources().getString(R.string.app_error), ctx);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Finds the first row whose ID matches by linear scan. It returns 0 when none matches, which
     * is the same result as a match on the first row.
     */
    private int getIndexOfRemoteChannel(ValueObjectBase cObj) {
        int index = 0;
        for (int i = 0; i < _menu.size(); i++) {
            if (cObj.getID() == _menu.get(i).getID()) {
                index = i;
                break;
            }
        }
        return index;

    }

    //=================remote call implementation end===============
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the stats logging of the channel that was playing.
        statsHandler.removeCallbacks(runable);
        super.onDestroy();
    }

    @Override
    public void eventSuccess(String methodName, JSONObject restResult) {
        switch (methodName) {
            case "list":
                if (isLoaded == false) {
                    isLoaded = true;
                }
                break;
            case "remote_call":
                break;
            case "epg":
                epgTable.removeAllViews();
                try {
                    JSONArray data = new JSONArray(restResult.getString("epg"));
                    int channelId = restResult.getInt("channelId");
                    DbHelper db = new DbHelper(ctx);
                    db.insertEPG(data, channelId);
                    loadEpgFromDB(channelId);
                } catch (JSONException e) {
                }
                break;
        }
    }

    /**
     * Shows the loading row and the channel's title line first. Cached entries are drawn at once;
     * otherwise up to 20 entries are requested, and they arrive later through eventSuccess.
     */
    private void loadEPGFromServer(ValueObjectBase selected) {
        noEPGData("Loading EPG Please wait...");
        titleTxt.setText(selected.getLabel() + " (Coming up next / à Suivre)");
        DbHelper db = new DbHelper(ctx);
        ArrayList<String> epgData = db.getEPG(selected.getID());
        if (epgData.size() <= 0) {
            String url = Constents.Server + "v2/epg/";
            JSONObject params = new JSONObject();
            try {
                params.put("Id", selected.getID());
                params.put("limit", 20);
                restHelper.callApiString(url, "epg", params);
            } catch (JSONException e) {
            }
        } else {
            loadEpgFromDB(selected.getID());
        }
    }

    /**
     * Draws one table row per cached entry and treats the first entry as the current programme.
     * With no entries, tag stays empty, so a pending banner update clears nowPlayingTop. Resetting
     * changeNowPlaying stops later focus-driven loads from replacing the banner of the previewed
     * channel.
     */
    private void loadEpgFromDB(int channelId) {
        DbHelper db = new DbHelper(ctx);
        String tag = "";
        ArrayList<String> epgData = db.getEPG(channelId);
        if (epgData.size() > 0) {
            epgTable.removeAllViews();
            for (int i = 0; i < epgData.size(); i++) {
                TableRow row = (TableRow) LayoutInflater.from(ctx).inflate(R.layout.epg_item, null);
                TextView label = (TextView) row.findViewById(R.id.label);
                label.setText(epgData.get(i));
                epgTable.addView(row);
            }
            epgTable.requestLayout();
            nowPlaying.setText("Playing Now/Jouer maintenant: " + epgData.get(0));
            tag = ("Playing Now/Jouer maintenant" + "\n" + nowPlayingText(epgData.get(0)));
        } else {
            noEPGData("EPG Not Available");
        }
        if (changeNowPlaying == true) {
            nowPlayingTop.setText(tag);
            changeNowPlaying = false;
        }
    }

    // drops the first two words (the start time) of an EPG entry
    private String nowPlayingText(String text) {
        String[] splited = text.split(" ");
        List<String> names = new ArrayList<String>(Arrays.asList(splited));
        names.remove(0);
        names.remove(0);
        return TextUtils.join(" ", names.toArray(new String[0]));
    }

    /**
     * Replaces the whole guide table with one row holding the message.
     */
    private void noEPGData(String message) {
        epgTable.removeAllViews();
        TableRow row = (TableRow) LayoutInflater.from(ctx).inflate(R.layout.epg_item, null);
        TextView label = (TextView) row.findViewById(R.id.label);
        label.setText(message);
        epgTable.addView(row);
        epgTable.requestLayout();
    }

    @Override
    public void eventFailure(String methodName, SoftErrors errorLog) {
        switch (methodName) {
            case "list":
                break;
            case "remote_call":
                break;
            case "network":
                SmartHelper.openNetworkDialog(this, ctx);
                break;
        }
    }

    private void showLoader(String message) {
        loaderPanel.setVisibility(View.VISIBLE);
        loadingTxt.setText(message);
    }

    /**
     * Called once the list has rows.
     */
    private void dismissLoader() {
        loaderPanel.setVisibility(View.GONE);
        loadingTxt.setText("");

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void checkInternetSpeed() {
        ConnectivityManager man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapability = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapability = man.getNetworkCapabilities(man.getActiveNetwork());
        }
        int downSpeed = networkCapability.getLinkDownstreamBandwidthKbps();
        int upSpeed = networkCapability.getLinkUpstreamBandwidthKbps();
        int downMB = downSpeed / 1024;
        int upMb = upSpeed / 1024;
        Toast.makeText(ctx, "Upload Speed: " + upMb + " Download Speed: " + downMB, Toast.LENGTH_LONG).show();

    }

    /**
     * Lets on-screen buttons act as remote keys by sending a down and an up event for the key code
     * mapped from the view's tag. Any other tag is parsed as a numeric key code; for example, "19"
     * sends KEYCODE_DPAD_UP.
     */
    public void optClickHandler(View view) {
        int customEvent;
        String tag = (String) view.getTag();
        switch (tag) {
            case "lock":
                //lock implementation
                customEvent = KeyEvent.KEYCODE_PROG_RED;
                break;
            case "search":
                customEvent = KeyEvent.KEYCODE_PROG_BLUE;
                break;
            case "fav":
                customEvent = KeyEvent.KEYCODE_PROG_YELLOW;
                break;
            case "sort":
                customEvent = KeyEvent.KEYCODE_PROG_GREEN;
                break;
            default:
                customEvent = Integer.parseInt(tag);
        }

        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, customEvent));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, customEvent));
    }

    /**
     * Times one image download on a background thread and reports the result through showToast.
     * For example, 2000 ms gives k = 0.5 and m = 4.00 Mbps. Both I/O and other exceptions only
     * print a stack trace, so no toast appears.
     */
    public void speedCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        long startTime = System.currentTimeMillis();
                        URL url = new URL("http://speedtest.example/iptv/1mb.jpg?v=" + Math.random());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        InputStream input = urlConnection.getInputStream();
                        BitmapFactory.decodeStream(input);
                        long endTime = System.currentTimeMillis();
                        input.close();
                        urlConnection.disconnect();
                        long difference = endTime - startTime;
                        // 1 MB is 8 Mb: megabytes per second times 8.
                        double k = 1000.0 / difference;
                        double m = k * 8;
                        DecimalFormat numberFormat = new DecimalFormat("0.00");
                        showToast(" Download Speed: " + numberFormat.format(m) + " Mbps");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the "search" tag runs a query. Typing "news" becomes "%news%", and the list is cleared
     * and reloaded with the current sort order kept.
     */
    public void searchClickListener(View view) {
        String tag = (String) view.getTag();
        closeSearchPanel();
        if (tag.equals("search")) {
            SearchWord = "%" + keywordsTxt.getText().toString() + "%";
            if (searchPanel.getVisibility() == View.VISIBLE) {
                searchPanel.setVisibility(View.GONE);
            }
            _menu.clear();
            UpdateLists();
        }
    }


    /**
     * Posts the toast to the UI thread so the speed-check thread can call this method.
     */
    public void showToast(final String toast) {
        runOnUiThread(() -> Toast.makeText(SubMenu.this, toast, Toast.LENGTH_SHORT).show());
    }

}
