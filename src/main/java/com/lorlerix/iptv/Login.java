/*
 * Sign-in screen: it shows the stored account's details when settings exist, and otherwise a form
 * with any error carried in the DataObj extra. login encodes the credentials, stores them on first
 * use and starts an Authorization check. That check is given this activity as its notifier, which
 * shows a progress dialog in PreEvent and, in notifier, reports an error or an expiry before going
 * home. logout wipes the saved preferences and settings and resets the user held in GlobalClass.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlerix.iptv.sqlite.models.SettingsModel;

import helpers.Constents;
import helpers.SmartHelper;

import java.util.Random;

public class Login extends Activity  implements EventNotifier
{
 	private	EditText	username;
 	private	EditText	password;
    private	Button		login;
    public	ProgressDialog dialog;
    private	Context		_ctx;
    private SettingsModel appSettings;
    private Authorization auth;
    private	PackageInfo    pInfo;
    
	protected void onCreate(Bundle savedInstanceState) {
		_ctx = this;
    	// Authorization gets this activity both as its context and as the notifier it calls back.
    	auth = new Authorization(this,this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        GlobalClass applicationContext = (GlobalClass) getApplicationContext();
        SmartHelper.init(_ctx);
        appSettings = SmartHelper.loadAppSettings();
        String uName = "";
        RelativeLayout formGroup = (RelativeLayout)findViewById(R.id.formGroup);
        RelativeLayout lblGroup = (RelativeLayout)findViewById(R.id.lblGroup);
        TextView display_txt = (TextView)findViewById(R.id.display_txt);
        TextView customerId = (TextView)findViewById(R.id.customerId);
        TextView appId = (TextView)findViewById(R.id.appId);
        TextView nickName = (TextView)findViewById(R.id.boxName);
        TextView version = (TextView)findViewById(R.id.appVersion);
        // Saved settings mean a known user, so the details panel shows; with none, the sign-in
        // form shows instead.
        if(this.appSettings!=null){
        	uName = applicationContext.getUserName();
            String thisVersion = "----";
            // The version label keeps "----" if the package lookup fails.
            try {
                thisVersion = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            	
            }
            version.setText(getResources().getString(R.string.version) + " " + thisVersion + "\n\n");
        	display_txt.setText(getResources().getString(R.string.signin_message) + "\n\n");
        	appId.setText(getResources().getString(R.string.app_id) + "\t" + applicationContext.getDeviceId_2().toUpperCase());
        	customerId.setText(getResources().getString(R.string.userid) + "\t" + uName);
        	nickName.setText(getResources().getString(R.string.nickname) + "\t" + applicationContext.getNickName()); 
        	lblGroup.setVisibility(RelativeLayout.VISIBLE);
        }else{
        	SoftErrors err = (SoftErrors) getIntent().getSerializableExtra("DataObj");
            if(err!=null){
            	String message = err.getMessage();
                TextView errorMessage = (TextView)findViewById(R.id.errorMessage);
                errorMessage.setText(message);
            }
            formGroup.setBackgroundResource(R.drawable.list_bg);
            formGroup.setVisibility(RelativeLayout.VISIBLE);
        }
        
    	_ctx = this;
        this.dialog = new ProgressDialog(_ctx);
        this.username = (EditText)findViewById(R.id.userName);
        // Pre-filled with the saved user name, or left empty when no settings exist.
        this.username.setText(uName);
        
        this.password = (EditText)findViewById(R.id.userPassword);
        // Register Login Button
        this.login = (Button)findViewById(R.id.loginBtn);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    } 
	@SuppressWarnings("deprecation")
	public void notifier(){
    	dialog.dismiss();
    	if( auth.isError()){
    		String errTitle = getResources().getString(R.string.auth_error_subject);
    		String errMsg = auth.getErrorMessage();
    		SmartHelper.ShowMessageIntent(_ctx, errTitle, errMsg, false);
    	}else{
    		if(auth.isExpired()){
    			String subject = getResources().getString(R.string.expiry_subject);
    			String message = getResources().getString(R.string.expiry_message);    			
    			SmartHelper.ShowMessageIntent(_ctx,subject ,message ,false);
    		}
    		SmartHelper.GoToHome(_ctx);
    	}
    }
	@SuppressWarnings("deprecation")
	public void PreEvent() {
        dialog.setMessage(getResources().getString(R.string.authorizing));
        dialog.show();
    }
    public void logout(View v){
    	SmartHelper.RemoveSavedPreffs(_ctx);
        SmartHelper.getDbHelper().deleteSettings();
        GlobalClass applicationContext = (GlobalClass) getApplicationContext();
        // Stores a last-auth time that is RE_AUTH older than now.
        applicationContext.setLastAuth(System.currentTimeMillis() - Constents.RE_AUTH);
        applicationContext.setUserId(0);
        applicationContext.setUserName("");
        applicationContext.setIsSubscribed(false);
        this.appSettings = null;
        Intent goToMain = new Intent(_ctx, Home.class);
        goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToMain);
    }
    /**
     * randomNumber is 1 to 5 and becomes the single leading digit. For example, 3 gives "3"
     * followed by Base64 of the encoded credentials padded on each side with Constents.random(3).
     * Settings are saved only when none exist, so a stored string is not overwritten.
     */
    public void login(View v){
    	Random rData = new Random();
    	int randomNumber = rData.nextInt(5)+1;
    	final String strData = Constents.Base64Encode(username.getText().toString()+ "^" + password.getText().toString());
    	final String prefString = String.valueOf(randomNumber) + Constents.Base64Encode(Constents.random(randomNumber) + strData + Constents.random(randomNumber));
    	if(this.appSettings == null) {
            this.appSettings = new SettingsModel(username.getText().toString(), prefString);
            SmartHelper.saveAppSettings( this.appSettings.getUserId(), this.appSettings);
        }
    	auth.setCtx(_ctx);
    	auth.setPrefString(prefString);
        auth.setEndPoint("v2/Authorization/");
        auth.isAuthorized();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch (item.getItemId()){
    	case android.R.id.home:
    		Intent goToMain = new Intent(this, Home.class);
    	    goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(goToMain);
    	default:
    		return true;
    	}
    }
}
