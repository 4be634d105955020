/*
 * Drives VideoPlayer and NewVideoPlayer through Robolectric's VideoView and MediaPlayer shadows.
 * play passes a node as "DataObj" with "index" 1. prepare stands in for the device's player by
 * giving the view's prepared listener a paused shadow MediaPlayer at a chosen position; key
 * presses, back and completion can then be checked on the shadow view. The stats tests read the
 * server's log for the device through StubServer.admin. They also count Volley's NetworkDispatcher
 * threads to see whether more than one request queue was created.
 */
package com.lorlerix.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The device id under which the server logs this test's stats.
     */
    private static final String DEVICE = "p1ay7e57d3v1";

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        StubServer.setDeviceId(DEVICE);
    }

    private static VideoPlayer play(ValueObjectBase o) {
        return Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("DataObj", o).putExtra("index", 1)).setup().get();
    }

    private static VideoView view(VideoPlayer p) {
        return p.findViewById(R.id.videoView1);
    }

    private static ShadowVideoView video(VideoPlayer p) {
        return shadowOf(view(p));
    }

    /** Stands in for the device's player: prepared and paused at the given position. */
    private static MediaPlayer prepare(VideoPlayer p, int position) throws Exception {
        // The source "m" is given a 600000 ms duration and no preparation delay, and it is
        // registered before setDataSource so the shadow knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("m"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("m");
        // Paused, at the given position, so that the view can seek and start from it.
        shadowOf(mp).setState(ShadowMediaPlayer.State.PAUSED);
        shadowOf(mp).setCurrentPosition(position);
        // Calls the listener the activity set on the view, as the platform would once the media is
        // ready.
        video(p).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    @Test
    public void playsResumesSeeksPausesAndCompletes() throws Exception {
        ValueObjectBase movie = VodTest.node(201, 2011);
        VideoPlayer p = play(movie);
        // The URL comes from the node: id 2011 gives ".../vod/2011.mp4".
        assertEquals("http://media.iptv-vendor.example/vod/2011.mp4", video(p).getVideoURIString());
        assertEquals(0, view(p).getCurrentPosition());
        // After preparation, the position is 42000 ms.
        prepare(p, 42000);
        p.onKeyDown(271, new KeyEvent(KeyEvent.ACTION_DOWN, 271));
        // Key 271 moves the position from 42000 to 52000 ms, 10 s ahead.
        assertEquals(52000, view(p).getCurrentPosition());
        p.onKeyDown(269, new KeyEvent(KeyEvent.ACTION_DOWN, 269));
        // Key 269 moves it from 52000 back to 32000 ms, 20 s back, and playback continues.
        assertEquals(32000, view(p).getCurrentPosition());
        assertTrue(view(p).isPlaying());
        // DPAD_CENTER toggles the view: the first press pauses and the second starts it again.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(ShadowVideoView.PAUSE, video(p).getCurrentVideoState());
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(ShadowVideoView.START, video(p).getCurrentVideoState());
        p.onBackPressed();
        assertTrue(p.isFinishing());

        VideoPlayer again = play(movie);
        // Opening the same movie again must resume at 42000 ms.
        assertEquals(42000, view(again).getCurrentPosition());
        // Completion at 90000 ms finishes the activity, and the next play of the movie starts at
        // 0.
        video(again).getOnCompletionListener().onCompletion(prepare(again, 90000));
        assertTrue(again.isFinishing());
        assertEquals(0, view(play(movie)).getCurrentPosition());
    }

    /**
     * Waits until the server's stats for this device mention item 3205, sent by the player's
     * timer.
     */
    @Test
    public void statsReachTheServerOnTheTimer() throws Exception {
        play(VodTest.node(3101, 3205));
        StubServer.waitFor(() -> {
            try {
                return StubServer.admin("/__test/stats?DeviceId=" + DEVICE, null).contains("3205");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    private static int statsLogged() throws Exception {
        // The stats endpoint returns a JSON array, one entry per logged report.
        return new JSONArray(StubServer.admin("/__test/stats?DeviceId=" + DEVICE, null)).length();
    }

    private static long requestThreads() {
        // Counts the live threads of Volley's NetworkDispatcher class; a default Volley queue
        // starts four of them.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void remoteChannelChangeThenLeavingStopsStatsAndRequestsShareOneQueue() throws Exception {
        // The baseline is taken before the player runs, so that only threads started by this test
        // are counted.
        long threads = requestThreads();
        ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("DataObj", VodTest.node(201, 2011)).putExtra("index", 1)).setup();
        // The count logged so far; the wait ends once the timer has sent at least one more.
        int logged = statsLogged();
        StubServer.waitFor(() -> {
            try {
                return statsLogged() > logged;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A "remote_call" event whose data carries a securePlayUrl must switch the view to that
        // URL.
        c.get().eventSuccess("remote_call", new JSONObject().put("data", new JSONObject("{title:'Channel Two',description:'',"
                + "thumbnail:'t',id:'1002',securePlayUrl:'http://media.iptv-vendor.example/live/2.m3u8'}")));
        assertEquals("http://media.iptv-vendor.example/live/2.m3u8", video(c.get()).getVideoURIString());
        // Three minutes of looper time let the stats timer fire many times, and the sleep lets
        // those requests finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(1000);
        // At most four new dispatcher threads, the number one queue starts, so the repeated
        // reports must share a single queue.
        assertTrue(requestThreads() - threads <= 4);
        int before = statsLogged();
        // After the activity is destroyed, ten more minutes of looper time must add no stats
        // entries.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(1000);
        assertEquals(before, statsLogged());
    }

    @Test
    public void simplePlayerPlaysThePlayUrl() throws Exception {
        // The player must play node 3221's URL and already be playing once started.
        NewVideoPlayer p = VodTest.start(NewVideoPlayer.class, VodTest.node(3102, 3221));
        VideoView v = p.findViewById(R.id.videoPlayer);
        assertEquals("http://media.iptv-vendor.example/vod/3221.mp4", shadowOf(v).getVideoURIString());
        assertTrue(v.isPlaying());
    }
}
