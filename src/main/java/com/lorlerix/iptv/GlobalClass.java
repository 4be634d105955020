/*
 * Holds app-wide session and device state in the Application object, so every screen reads the
 * same values through getApplicationContext(). Most members are plain getters and setters over
 * fields that other code fills in. A few derive or default their result: the stats interval falls
 * back to 120000, the last-auth time is seeded on first read, and failover times are measured
 * against a per-URL map. Device id, MAC addresses and OS text are read again from the system on
 * each call, and the Volley queue is created on first request.
 */
package com.lorlerix.iptv;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import helpers.SmartHelper;
import helpers.Utils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class GlobalClass extends Application {
    private RequestQueue _requestQueue;

    private int _statsUpdateTime, _epgUpdateTime, _channelChangeTime, _lastPlayedTime;
    private long _lastAuth;
    private Date _expiryDate;
    private String _token, _nickName, _countryCode,
            _ethnicity, _religion, _deviceId, _os,
            _macAddress, _macAddressLan, _userName, _password;
    /**
     * Maps a stream URL to the time at which setChannelFailoverTime was last called for it, stored
     * as the millisecond clock truncated to int.
     */
    private HashMap<String, Integer> _channelFailover = new HashMap<>();
    private boolean _isSubscribed;
    /**
     * Object handed between screens through this shared instance; Home clears it to null each time
     * it builds its screen.
     */
    private ValueObjectBase IntentObj;
    private int _listType, _userId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so SmartHelper is ready for
        // every screen.
        SmartHelper.init(this);
    }

    public int getStatsUpdateTime() {
        // Values of 100000 or less, including the unset 0, are replaced by 120000: a stored 60000
        // yields 120000, while 150000 is returned unchanged.
        return _statsUpdateTime > 100000 ? _statsUpdateTime : 120000;
    }

    public void setStatsUpdateTime(int _statsUpdateTime) {
        this._statsUpdateTime = _statsUpdateTime;
    }

    public int getEpgUpdateTime() {
        return _epgUpdateTime;
    }

    public void setEpgUpdateTime(int _epgUpdateTime) {
        this._epgUpdateTime = _epgUpdateTime;
    }

    public int getChannelChangeTime() {
        return _channelChangeTime;
    }

    public void setChannelChangeTime(int _channelChangeTime) {
        this._channelChangeTime = _channelChangeTime;
    }

    public int getLastPlayedTime() {
        return _lastPlayedTime;
    }

    public void setLastPlayedTime(int _lastPlayedTime) {
        this._lastPlayedTime = _lastPlayedTime;
    }

    public int getListType() {
        return _listType;
    }

    public void setListType(int _listType) {
        this._listType = _listType;
    }

    public long getLastAuth() {
        // With no stored value, the first read seeds the field to 1900000 ms (about 31.7 minutes)
        // before now and keeps it, so later reads return that same instant until setLastAuth
        // overwrites it.
        if (_lastAuth == 0) {
            this._lastAuth = System.currentTimeMillis() - 1900000L;
        }
        return _lastAuth;
    }

    public void setLastAuth(long lastAuth) {
        this._lastAuth = lastAuth;
    }

    public String getNickName() {
        return _nickName;
    }

    public String getToken() {
        return _token;
    }

    public void setNickName(String nickName) {
        this._nickName = nickName;
    }

    public void setToken(String token) {
        this._token = token;
    }

    public String getEthnicity() {
        return _ethnicity;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public String getReligion() {
        return _religion;
    }

    public void setEthnicity(String ethnicity) {
        this._ethnicity = ethnicity;
    }

    public void setCountryCode(String countryCode) {
        this._countryCode = countryCode;
    }

    public void setReligion(String religion) {
        this._religion = religion;
    }

    public void setChannelFailoverTime(String streamUrl) {
        // The cast drops the high bits of the clock; getChannelFailoverTime casts the same way, so
        // the wrapping int subtraction still gives the right elapsed time for gaps under about
        // 24.8 days.
        this._channelFailover.put(streamUrl, (int) System.currentTimeMillis());
    }

    public int getChannelFailoverTime(String streamUrl) {
        // A URL never recorded gives null, whose unboxing throws, so the catch returns 1000 for
        // unknown streams.
        try {
            Integer time = this._channelFailover.get(streamUrl);
            return (int) System.currentTimeMillis() - time;
        } catch (Exception ex) {
            return 1000;
        }
    }

    public String getDeviceId_2() {
        // Read from secure settings on each call and cached in _deviceId as read; colons are
        // stripped only from the returned value.
        _deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return _deviceId.replace(":", "");
    }

    public String getMacAddress() {
        // Looked up by interface name on each call: wlan0 here, eth0 in getLanAddress.
        _macAddress = Utils.getMACAddress("wlan0");
        return _macAddress;
    }
    public String getLanAddress(){
        _macAddressLan=Utils.getMACAddress("eth0");
        return _macAddressLan;
    }

    public void setIntentObject(ValueObjectBase obj) {
        IntentObj = obj;
    }

    public ValueObjectBase getIntentObj() {
        return IntentObj;
    }

    public String getOs() {
        StringBuilder builder = new StringBuilder();
        builder.append("OS: ").append(Build.VERSION.RELEASE);

        // Reflection scans every public constant of VERSION_CODES and appends the name of each one
        // whose value equals the running SDK_INT, giving for example "OS: 10 : Q : sdk=29" on API
        // 29.
        for (Field fld : Build.VERSION_CODES.class.getFields()) {
            String fieldName = fld.getName();
            int fieldValue = -1;

            try {
                // The constants are static, so the object argument is ignored; a field that cannot
                // be read keeps -1, which never equals SDK_INT.
                fieldValue = fld.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
            }
        }
        _os = builder.toString();
        return _os;
    }
    // One queue, and its dispatcher threads, serves every request of the app.
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null)
            _requestQueue = Volley.newRequestQueue(this);
        return _requestQueue;
    }
    public int getUserId(){
        return this._userId;
    }
    public String getUserName(){
        return this._userName;
    }
    public String getPassword(){
        return  this._password;
    }
    public void setUserId(int userId){
        this._userId=userId;
    }
    public void setUserName(String userName){
        // The name is stored with a "514-" prefix, so setUserName("abc") makes getUserName return
        // "514-abc".
        this._userName="514-"+userName;
    }
    public void setPassword(String password){
        this._password=password;
    }
    public boolean IsSubscribed(){
        return this._isSubscribed;
    }
    public Date getExpiryDate(){
        return this._expiryDate;
    }
    public void setIsSubscribed(boolean isSubscribed){
        this._isSubscribed=!isSubscribed;
    }
    public void setExpiryDate(Date expiryDate){
        this._expiryDate=expiryDate;
    }
}
