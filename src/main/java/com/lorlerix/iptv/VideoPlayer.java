package com.lorlerix.iptv;

import Models.AudioTrack;
import Models.SoftErrors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorlerix.iptv.sqlite.models.SettingsModel;

import helpers.DbHelper;
import helpers.IRestHelper;
import helpers.IconItemRandrer;
import helpers.RestHelper;
import helpers.SmartHelper;
import helpers.StatsHelper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen player for one item. It needs the "DataObj" and "index" extras, resumes from a
 * position stored under the key flag_ID, and logs stats on a repeating timer.
 */
public class VideoPlayer extends Activity implements IRestHelper {
	
	private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
	
	static {
		// Cookies are accepted only from the server that set them.
		DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}
	
	private List<AudioTrack> _langs;
	Map<String, String> map;
	private  Animation fadeOut;
	private Animation fadeIn;
	private RelativeLayout langPanel;
	private RelativeLayout channelPanel;
	private RelativeLayout channelNamePanel;
	private RelativeLayout settingPanel;
	private final int KEY_CODE_OFFSET=8;
	
	private LinearLayout audioTrackPanel;
	private boolean isChannelListOpen=false;
	private int currentIndex=0;

	private VideoView playerView;
	private ValueObjectBase dataObj;
	Context ctx;
	private String _title;
	private String _playUrl;
	private ArrayList<ValueObjectBase> menuList;
	private IconItemRandrer adapter;
	private TextView channelName;
	private TextView nowPlaying;
	private AnimationSet animation;
	private MediaPlayer mpGlobal;	
	private DbHelper dbHelper;
	private Runnable runable;
	private Handler statsHandler;
	private Runnable rmtRunable;
	private Handler rmtHandler;
	private int interval=10000;
	private int rmtInterval= 60 *1000; //60 sec
	private SettingsModel appSettings;
	private ListView grid;
	private int duration;
	private boolean paused = false;
	private GlobalClass globalVars;
	ValueObjectBase statsObject;
	private String deviceId;
	private RestHelper restHelper;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		dbHelper = new DbHelper(getApplicationContext());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		getActionBar().hide();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		ctx = this;	
		
		restHelper = new RestHelper(this, ctx);
		
		_langs = new ArrayList<>();
		channelName = (TextView) findViewById(R.id.ChannelName);
		nowPlaying = (TextView)findViewById(R.id.nowPlaying);
		
		appSettings = SmartHelper.loadAppSettings();
		
		map = new HashMap<String, String>();
	    map.put("eng", "English");
	    map.put("enm", "English Descriptive");
	    map.put("fre", "French");
	    map.put("frm", "French Descriptive");
	    map.put("aac480006", "Audio");
	    map.put("aac480002", "Audio Descriptive");
		langPanel = (RelativeLayout)findViewById(R.id.langPanel);
		channelPanel = (RelativeLayout)findViewById(R.id.channelPanel); 
		channelNamePanel=(RelativeLayout)findViewById(R.id.channelNamePanel);
		settingPanel = (RelativeLayout)findViewById(R.id.settingPanel);
		audioTrackPanel=(LinearLayout)findViewById (R.id.audioTrackPanel);
		
		// The panel stays fully visible for 1500 ms, then fades over 500 ms. At the end, the
		// listener hides the language and channel name panels.
		fadeOut = new AlphaAnimation(1.0f, 0.0f);	
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(1500);
		fadeOut.setDuration(500);
		
		animation = new AnimationSet(false); 
		animation.addAnimation(fadeOut);
		
		fadeOut.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				langPanel.setVisibility(View.GONE);
				channelNamePanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}  
			
		});
	
		Intent intent = getIntent();

		// Both extras are required. A missing "index" fails when the Integer is unboxed.
		dataObj = (ValueObjectBase) intent
				.getSerializableExtra("DataObj");

		dataObj.geIstSubscribed();

		_title = dataObj.getLabel();

		_playUrl = dataObj.getPlayURL();

		playerView = (VideoView) findViewById(R.id.videoView1);

		currentIndex = (Integer)intent
				.getSerializableExtra("index");
		
		statsObject = dataObj;
		
		// initPlayer schedules the first stats run while interval still holds its 10000 ms
		// default. globalVars is assigned below, which happens before that delayed run fires.
		initPlayer();
		showChannelName(currentIndex);
		globalVars = ((GlobalClass) getApplicationContext());
		interval = globalVars.getStatsUpdateTime();
		deviceId = globalVars.getDeviceId_2();
		((TextView)findViewById(R.id.deviceId)).setText("Device Id: "  + deviceId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// However the activity ends, the repeating stats task stops with it.
		statsHandler.removeCallbacks(runable);
		super.onDestroy();
	}

	
	@Override
	public void onBackPressed(){
		if(mpGlobal != null){
			int pos = mpGlobal.getCurrentPosition();
			// Stores the position under the same flag_ID key that initPlayer reads back with
			// getSeek, so reopening resumes here.
			dbHelper.saveVideoInfo(dataObj.getFlag() + "_" + dataObj.getID(), pos);
		}	
		// Stops the repeating stats task so it does not keep logging after the activity closes.
		statsHandler.removeCallbacks(runable);
		super.onBackPressed();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		remoteHandler(keyCode, event);
		// The custom handling runs first, and the key still passes on to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	  
	// Seeks 10 seconds on keys 271/269 (down-right and down-left), toggles play/pause on DPAD center
	private void remoteHandler(int keyCode, KeyEvent event) {
		// mpGlobal is set only after onPrepared, so before that the seek is relative to position
		// 0.
		int pos = 0;
		if(mpGlobal != null){
			pos = mpGlobal.getCurrentPosition();
		}		
		
		switch(keyCode){
			
			case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
				playerView.seekTo(pos + 10000);
				break;
					
			case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
				playerView.seekTo(pos - 10000);
				break;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Pausing leaves the channel name shown. Resuming starts the fade that hides it
				// again.
				if(playerView.isPlaying()){
					playerView.pause();
					channelNamePanel.setVisibility(View.VISIBLE);
				}else{
					channelNamePanel.setAnimation(null);
					channelNamePanel.startAnimation(fadeOut);
					playerView.start();
				}	
		}	
	}	
	

	
	private void showChannelName(int index){
		
		channelNamePanel.setVisibility(View.VISIBLE);
		channelName.setText(statsObject.getLabel());
		channelNamePanel.setAnimation(null); 
		channelNamePanel.startAnimation(fadeOut);	
		
		// Only "tvleaf" items try to show an EPG entry. getEPG() in ValueObjectBase returns "", so
		// parsing fails and the catch clears the text.
		if(statsObject.getFlag().equals("tvleaf")){
			if(statsObject.getEPG() != null){
				try{
					JSONArray arr = new JSONArray(statsObject.getEPG());
					JSONObject obj = new JSONObject(arr.get(0).toString());				
					nowPlaying.setText("Now/Maintenant: " + obj.getString("Title") );
				}catch(Exception ex){				
					nowPlaying.setText("");
				}
			}
		}else {
			nowPlaying.setText("");
		}		
	}

	private void initPlayer(){
		playerView.setVideoURI(Uri.parse(_playUrl));
		// A remote call plays another channel through here again: the previous stats task stops.
		if(statsHandler != null){
			statsHandler.removeCallbacks(runable);
		}
		statsHandler = new Handler();
		runable = new Runnable() {

			@Override
			public void run() { 
				if(mpGlobal != null){
					mpGlobal.getCurrentPosition();
				}
				StatsHelper.LogVideoStats(statsObject.getID(), globalVars.getDeviceId_2(), statsObject.getFlag());
				// Reschedules itself with the current update time, so a changed setting applies
				// from the next cycle.
				statsHandler.postDelayed(this, globalVars.getStatsUpdateTime());
			}
	    };

		statsHandler.postDelayed(runable, interval);		
		
		playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Kept for position reads. It stays null until the stream is prepared.
				mpGlobal = mp;
				duration = mp.getDuration();
			}
		});
		
		playerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){		
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// A finished video saves position 0, so the next open starts from the beginning.
				dbHelper.saveVideoInfo(dataObj.getFlag() + "_" + dataObj.getID(), 0);
				SmartHelper.freeMemory();
				statsHandler.removeCallbacks(runable);
				finish();
			}		
		});
		 
		playerView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	            @Override
	            public boolean onError(MediaPlayer mp, int what, int extra) {
	            	Toast.makeText(ctx, "Unable to connect to source.", Toast.LENGTH_LONG).show();
	                // Returning true marks the error as handled, so MediaPlayer does not also call
	                // the completion listener.
	                return true;
	            }
	        });
		
		
	    MediaController m = new MediaController(this);
	    
	    try { 
	    	playerView.setMediaController(m);
	    }catch(Exception ex){
	    	
	    	
	    }

		playerView.start();  
		
		// VideoView holds a seek requested before preparation and applies it once the stream is
		// ready.
		int pos = dbHelper.getSeek(dataObj.getFlag() + "_" + dataObj.getID());

		playerView.seekTo(pos);	
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	@TargetApi(11)
	private void setupActionBar() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	} 

	/**
	 * Named tags map to the coloured programme keys, and any other tag must be a numeric key code.
	 * A down and up pair is dispatched so the click follows the same onKeyDown path as a remote
	 * press.
	 */
	public void optClickHandler(View v){
		int keyCode;
		switch((String)v.getTag()){
			case "fav":
				keyCode = KeyEvent.KEYCODE_PROG_YELLOW;
				break;
			case "lock":
				keyCode = KeyEvent.KEYCODE_PROG_RED;
				break;
			case "search":
				keyCode = KeyEvent.KEYCODE_PROG_BLUE;
				break;
			case "sort":
				keyCode = KeyEvent.KEYCODE_PROG_GREEN;
				break;
			default:
				keyCode = Integer.parseInt((String)v.getTag());
				break;					
		}
		
		KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		KeyEvent e2 = new KeyEvent(KeyEvent.ACTION_UP, keyCode);	
		this.dispatchKeyEvent(e);
		this.dispatchKeyEvent(e2);
	}	
	
	/**
	 * An empty "data" object is ignored. Only statsObject and the URL change, so saved positions
	 * still use the original dataObj key.
	 */
	public void playRemoteChannel(JSONObject obj) {
		try {
				JSONObject input = obj.getJSONObject("data");		
				if(!(input.length() == 0)){
					statsObject = new ValueObjectBase(input);
					try {
						_playUrl = statsObject.getPlayURL();
						initPlayer();
						showChannelName(0);						
					} catch (Exception ex) {
						
					}					
				}				
			} catch (JSONException ex) {
		}
	}
	
	@Override
	public void eventSuccess(String eventId, JSONObject obj) {
		// Only "remote_call" events are acted on, and all other ids are ignored.
		switch(eventId){
			case "remote_call":
				playRemoteChannel(obj);
				break;
		}
		
	}

	@Override
	public void eventFailure(String errorId, SoftErrors error) {
		// Network failures open the network dialog. Every other error goes to the message screen.
		switch(errorId){
			case "network":
				SmartHelper.openNetworkDialog(this, ctx);
				break;
			default: 
				SmartHelper.StartMessageIntent(ctx, error);
				break;
		}
	}
}
