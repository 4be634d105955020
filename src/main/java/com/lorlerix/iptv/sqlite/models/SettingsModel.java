/*
 * Holds one user's settings as a plain bean, which SmartHelper reads and writes through DbHelper.
 * SmartHelper.loadAppSettings treats a model whose userId and lastAuth are both zero as no stored
 * settings and returns null. The two-argument constructor sets only userName and prefString,
 * leaving the numbers at zero and the other strings null.
 */
package com.lorlerix.iptv.sqlite.models;

/**
 * The signed-in user's settings, stored as one row of AppSettings.
 */
public class SettingsModel {
    /**
     * Zero here together with a zero lastAuth is how SmartHelper.loadAppSettings recognises that
     * nothing is stored.
     */
    private int userId;
    private String userName;
    private String password;
    private long lastAuth;
    private String deviceId;
    private String prefString;
    private String nickName;
    private String gcmId;
    private String apiKey;

    public SettingsModel() {
    }

    /**
     * Every field other than these two keeps its default, zero or null.
     */
    public SettingsModel(String userName, String prefString) {
        this.userName = userName;
        this.prefString = prefString;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getLastAuth() {
        return lastAuth;
    }

    public void setLastAuth(long lastAuth) {
        this.lastAuth = lastAuth;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrefString() {
        return prefString;
    }

    public void setPrefString(String prefString) {
        this.prefString = prefString;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
