package com.lorlerix.iptv;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.annotation.SuppressLint;

public class ValueObjectBase implements Serializable, IValueObjects {
	public String Label, Message, Thumbnail;
	public int ID, ChannelNo;
	public boolean fav;
	public int favorite;
	private boolean _subscribed;
	public int isSubscribed;

	private int _categoryId;
	private int _duration;
	private String _playUrl;
	private String _backupUrl;
	private String _flag;
	private String _class;
	private static final String DEFAULT_META = "{\"Rating\": \"\",\"CanadianContent\":\"False\",\"Year\":\"\",\"Actors\":\"\",\"Director\":\"\",\"Genre\":\"\",\"HDContent\":\"True\",\"AudioType\":\"\"}";
	// Kept as JSON text, so the object stays serializable when it is passed between screens.
	private String _metaObject = DEFAULT_META;
	private String _children;

	public ValueObjectBase() {
		super();
	}

	/**
	 * Parsing stops at the first field that throws. Fields already set keep their values, and the
	 * rest keep their defaults. _flag and _class are reset to "", so getFlag() returns "tvleaf"
	 * and getClassObj() opens VideoPlayer.
	 */
	public ValueObjectBase(JSONObject d) {
		try {
			Label = d.getString("title");
			if (Label == null)
				Label = "test";
			Message = d.getString("description");
			Thumbnail = d.getString("thumbnail");
			ID = Integer.parseInt(d.getString("id"));
			ChannelNo = (d.has("channelNumber")) ? Integer.parseInt(d
					.getString("channelNumber")) : 0;
			fav = (d.has("isFavourite")) ? Boolean.valueOf(d
					.getString("isFavourite")) : false;
			favorite = (fav) ? 1 : 0;
			_subscribed = (d.has("subscribed")) ? Boolean.valueOf(d
					.getString("subscribed")) : false;
			isSubscribed = (_subscribed) ? 1 : 0;
			_categoryId = (d.has("categoryId")) ? Integer.parseInt(d
					.getString("categoryId")) : 0;
			// Defaults to 60 seconds when the feed gives no duration.
			_duration = (d.has("durationSec")) ? Integer.parseInt(d
					.getString("durationSec")) : 60;
			_playUrl = (d.has("securePlayUrl")) ? d.getString("securePlayUrl")
					: "";
			_backupUrl = (d.has("failoverPlayUrl")) ? d
					.getString("failoverPlayUrl") : "";
			_flag = (d.has("flag")) ? d.getString("flag") : "tvleaf";
			_class = (d.has("className")) ? d.getString("className") : "";
			// Rewrites the package prefix so Class.forName in getClassObj() can resolve the name
			// inside this package.
			_class = _class.replace("com.iptv.app", "com.lorlerix.iptv");
			_metaObject = (d.has("metaData")) ? d.getString("metaData")
					: DEFAULT_META;
		} catch (Exception ex) {
			_flag = "";
			_class = "";
			ex.printStackTrace();
		}
	}

	@SuppressLint("DefaultLocale")
	public String getDuration() {
		// Example: 3725 seconds gives hour 1 and min 2, formatted as "01 h 02 min ".
		int hour = _duration / (60 * 60);
		int min = (_duration / 60) % 60;

		String formatted = String.format("%02d h ", hour)
				+ String.format("%02d min ", min);
		return formatted;
	}

	public JSONArray getChildren() {
		try {
			return (_children == null) ? null : new JSONArray(_children);
		} catch (JSONException e) {
			return null;
		}
	}

	public void setChildren(JSONArray array) {
		_children = (array == null) ? null : array.toString();
	}
	public int geIstSubscribed() {
		return isSubscribed;
	}
	public void setIsSubscribed(boolean status) {
		_subscribed = status;
		isSubscribed = (status) ? 1 : 0;
	}

	public JSONObject getMetaObject() throws JSONException {
		return new JSONObject(_metaObject);
	}
	public String getMetaData(){
		return _metaObject;
	}
	public void setMetaObject(String meta) {
		_metaObject = meta;
	}
	@Override
	public String getLabel() {
		// An empty label is replaced with "--", and the replacement is stored, not just returned.
		if ("".equals(Label))
			Label = "--";
		return Label;
	}

	@Override
	public String getMessage() {
		try {
			// Falls back to Label when Message is null, empty or the literal text "null". The
			// result is stored back into Message, so getBasicDescription sees it too. Returned
			// text is capped at 30 characters plus "...".
			Message = (Message == null || Message.isEmpty() || Message.equals("null")) ? Label
					: Message;
			if (Message.length() > 30)
				return Message.substring(0, 30) + "...";
			return Message;

		} catch (Exception ex) {
			return "---";
		}
	}

	public String getBasicDescription() {
		getMessage();
		return Message.replace("\r\n\r\n", "\r\n");
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	@Override
	public String getThumbnail() {
		return Thumbnail;
	}

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public int getChannelNo() {
		return ChannelNo;
	}

	@Override
	public String getEPG() {
		return "";
	}

	/**
	 * An empty class name means the item plays in VideoPlayer.
	 */
	public Class<?> getClassObj() throws ClassNotFoundException {
		if (_class.isEmpty())
			return Class.forName("com.lorlerix.iptv.VideoPlayer");
		else
			return Class.forName(_class);
	}
	
	public void setClassString(String cls){
		_class = cls;
	}

	public String getPlayURL() {
		return _playUrl;
	}

	public String getBackupURL() {
		return _backupUrl;
	}

	public String getFlag() {
		return (_flag.isEmpty()) ? "tvleaf" : _flag;
	}

	public void setFlag(String flag) {
		_flag = flag;
	}

	public void setCategoryId(int categoryId) {
		this._categoryId = categoryId;
	}
	public void setId(int id) {
		this.ID = id;
	}
	public int getCategoryId() {
		return _categoryId;
	}
}
