/*
 * Activity that shows a message passed in the launching Intent as a SoftErrors extra under
 * "DataObj", with its subject, body and publish date, along with the device id in upper case. It
 * also serves as the EventNotifier for an Authorization it creates. PreEvent shows a progress
 * dialog. notifier goes to the home screen when the account is active and not expired, and
 * otherwise shows the authorization error in an alert.
 */
package com.lorlerix.iptv;

import Models.SoftErrors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import helpers.SmartHelper;

public class ActivationMessage extends Activity implements EventNotifier {


    private Context _ctx;
    private Authorization auth;
    private TextView _messageBody;
    private TextView _deviceId;

    private TextView _subject;
    private TextView _publishAt;
    private LinearLayout _descriptionPanel;
    private GlobalClass globalVars;
    public ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        Intent intent= getIntent();
        _ctx = this;
        dialog = new ProgressDialog(ActivationMessage.this);
        // The cast holds only because the application object is a GlobalClass; it supplies the
        // device id shown below.
        globalVars = ((GlobalClass) getApplicationContext());
        // This activity is passed both as the notifier and as the Activity, so auth callbacks
        // arrive in notifier and PreEvent below.
        auth = new Authorization(this, ActivationMessage.this);
        // If the extra is absent this is null and the setText calls below throw.
        SoftErrors data=(SoftErrors) intent.getSerializableExtra("DataObj");
        _descriptionPanel = (LinearLayout) findViewById(R.id.descriptionPanel);
        _descriptionPanel.setBackgroundResource(R.drawable.list_bg);
        _messageBody = (TextView) findViewById(R.id.MessageTxt);
        _deviceId = (TextView) findViewById(R.id.deviceId);

        _publishAt = (TextView) findViewById(R.id.publishDate);
        _subject = (TextView) findViewById(R.id.Subject);
        _messageBody.setText(data.getMessage());
        _publishAt.setText(data.getPublishedAt());
        _subject.setText(data.getSubject());
        _deviceId.setText("\n" + _ctx.getResources().getString(R.string.device_id) + " " + globalVars.getDeviceId_2().toUpperCase());
    }

    @Override
    public void notifier() {
        // Both flags are read from the last auth reply; expired or inactive accounts stay on this
        // screen with the stored error text.
        if (auth.isActive() && !auth.isExpired()) {
            SmartHelper.GoToHome(_ctx);
        } else {
            SmartHelper.openAlertNoAction(auth.getErrorMessage(), _ctx);
        }

    }

    @Override
    public void PreEvent() {
        dialog.setMessage("Please wait Authoring!!!");
        dialog.show();
    }
}
