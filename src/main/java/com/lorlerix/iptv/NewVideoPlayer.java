/*
 * Plays the item passed as "DataObj" in the launching intent. Its play URL is parsed into a Uri,
 * handed to the layout's VideoView, and started at once.
 */
package com.lorlerix.iptv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class NewVideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        VideoView videoPlayer=(VideoView)findViewById(R.id.videoPlayer);
        Intent intent=getIntent();
        ValueObjectBase dataObj=(ValueObjectBase)intent.getSerializableExtra("DataObj");
        String urlStr=dataObj.getPlayURL();
        final Uri uri = Uri.parse( urlStr );
        videoPlayer.setVideoURI(uri);
        videoPlayer.start();
    }

}
