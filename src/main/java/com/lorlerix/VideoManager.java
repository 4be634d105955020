/*
 * Plays a stream in a VideoView and falls back once to that stream's backup URL. initPlayer
 * installs the listeners, and playStream resets the failover state and starts the main URL. On an
 * error or on completion, the listeners switch to the backup when one exists and it has not yet
 * been tried; otherwise an error stops playback with a toast. The prepared MediaPlayer is kept in
 * a field for later use.
 */
package com.lorlerix;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorlerix.iptv.ValueObjectBase;

import java.util.HashMap;
import java.util.Map;

public class VideoManager
{
    private MediaPlayer mpGlobal;
    /**
     * 0 while the main URL is playing, 1 once the backup has been started; playStream sets it back
     * to 0 for each new stream.
     */
    private int isFailOver = 0;
    private VideoView playerView;
    private Context ctx;
    private ValueObjectBase selectedObject;
    private String _title;
    /**
     * Audio track codes mapped to display names.
     */
    Map<String, String> map;


    public VideoManager(VideoView player, Context context)
    {
        playerView = player;
        ctx = context;
        map = new HashMap<String, String>();
        map.put("eng", "English");
        map.put("enm", "English Descriptive");
        map.put("fre", "French");
        map.put("frm", "French Descriptive");
        map.put("aac480006", "Audio");
        map.put("aac480002", "Audio Descriptive");

    }

    /**
     * Must run before playStream, since the failover listeners are only attached here.
     */
    public void initPlayer()
    {
        playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mpGlobal = mp;
            }
        });
        playerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion also triggers failover, so a main stream that ends is replaced by its
                // backup once; a second completion does nothing because isFailOver is already 1.
                if (selectedObject.getBackupURL().isEmpty() == false && isFailOver == 0)
                {
                    isFailOver = 1;
                    playerView.setVideoURI(Uri.parse(selectedObject.getBackupURL()));
                    playerView.start();
                }
            }
        });
        playerView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
            {
                if ((selectedObject.getBackupURL().isEmpty() == false) && isFailOver == 0)
                {
                    isFailOver = 1;
                    Toast.makeText(ctx, "Connecting to backup stream.", Toast.LENGTH_LONG).show();
                    playerView.setVideoURI(Uri.parse(selectedObject.getBackupURL()));
                    playerView.start();
                    // Returning true marks the error as handled, so VideoView neither shows its
                    // own error dialog nor calls the completion listener as well.
                    return true;
                } else
                {
                    Toast.makeText(ctx, "Unable to connect to source.", Toast.LENGTH_LONG).show();
                    playerView.stopPlayback();
                    return true;
                }
            }
        });

        try
        {
            // Passing null leaves the view with no on-screen playback controls.
            playerView.setMediaController(null);
        } catch (Exception e)
        {
            Toast.makeText(ctx, "2nd E: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void playStream(ValueObjectBase streamModel)
    {
        // Reset before swapping the stream so each new stream gets its own single backup attempt.
        isFailOver = 0;
        selectedObject = streamModel;
        playerView.setVideoURI(Uri.parse(selectedObject.getPlayURL()));
        playerView.start();
    }
}
