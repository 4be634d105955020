/*
 * Shows the numeric code of each key pressed, in parentheses, on screen.
 */
package com.lorlerix.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class ReadKeys extends Activity {
    private TextView showValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_keys);
        showValue=(TextView)findViewById(R.id.keyNumber);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            showValue.setText("( "+keyCode +" )");
        }catch (Exception e){
            Log.i("TAG", e.getMessage());
        }
        // Back goes to the default handling, which closes the screen. Other keys return false,
        // meaning they are reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);

        }else{
            return false;
        }
    }
}
