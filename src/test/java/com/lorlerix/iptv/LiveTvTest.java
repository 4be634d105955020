/*
 * Uses Robolectric tests to drive the live TV list, SubMenu, after a real startup through Splash
 * against StubServer. start registers a device and either takes the SubMenu that Splash opens
 * (listType 1) or waits for Home and opens a stored top-level genre itself. The tests cover
 * sorting, the search panel, favourites in both the local database and on the server, which row
 * the right key marks after reloads, and stream failover. They also cover full-screen channel
 * changes with EPG rows, and stats that stop once the screen is destroyed. Each scenario that
 * leaves server-side favourites uses its own device id, so counts do not leak between tests.
 */
package com.lorlerix.iptv;

import static com.lorlerix.iptv.StubServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import helpers.DbHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** J7: SubMenu started as the host does, with the channels the startup stored. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Shared by the sorting test and the preview test; stats() and hasStat query the server by
     * this id.
     */
    private static final String DEVICE = "7a1e00c0ffee01";
    /**
     * Used only by the favourites test, so its server favourites start empty.
     */
    private static final String DEVICE_ALL = "7a1e00c0ffee02";
    /**
     * Used only by the reload test, whose favourites are counted at the end.
     */
    private static final String DEVICE_RELOAD = "7a1e00c0ffee03";
    /**
     * The primary stream base; the preview test expects URL plus "1.m3u8" for channel 1001.
     */
    private static final String URL = "http://media.iptv-vendor.example/live/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open, so the preview test can drive the SubMenu it opened through pause, stop
     * and destroy.
     */
    private ActivityController<SubMenu> opened;

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
    }

    /** Startup for a registered device; returns the SubMenu for id (genre, or -1 favourites), or the one Splash opens. */
    private SubMenu start(String device, int listType, int id) throws Exception {
        StubServer.setDeviceId(device);
        // The last argument becomes listType: 1 makes Splash open the all-channels SubMenu
        // directly, and 0 makes it open Home.
        StubServer.register(device, true, false, false, listType);
        Robolectric.buildActivity(Splash.class).setup();
        if (listType == 1)
            return StubServer.next(SubMenu.class);
        Intent[] home = new Intent[1];
        // Polls until Splash has started something; the one-slot array lets the lambda hand the
        // intent out.
        StubServer.waitFor(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Home.class.getName(), home[0].getComponent().getClassName());
        return open(id);
    }

    private SubMenu open(int id) throws Exception {
        // Finds the genre among the top-level list that startup stored under "0". An id that is
        // not stored makes get throw and fails the test.
        ValueObjectBase obj = new DbHelper(app).getGenreList("0").stream().filter(g -> g.getID() == id).findFirst().get();
        opened = Robolectric.buildActivity(SubMenu.class, new Intent().putExtra("DataObj", obj)).setup();
        return opened.get();
    }

    private static List<Integer> ids(SubMenu s) {
        List<Integer> out = new ArrayList<>();
        // Reads SubMenu's _menu directly, which works because the test shares its package.
        for (ValueObjectBase v : s._menu) out.add(v.getID());
        return out;
    }

    private static ListView grid(SubMenu s) {
        return s.findViewById(R.id.MenuGrid);
    }

    private static void select(SubMenu s, int pos) {
        ListView g = grid(s);
        g.setSelection(pos);
        // Calls the selection listener by hand with a row built for pos, so SubMenu handles the
        // selection immediately.
        g.getOnItemSelectedListener().onItemSelected(g, g.getAdapter().getView(pos, null, g), pos, pos);
    }

    private static void click(SubMenu s, int pos) {
        grid(s).performItemClick(null, pos, pos);
    }

    private static void key(SubMenu s, int code) {
        // Sends both down and up, as a physical key press would.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static int visibility(SubMenu s, int id) {
        return s.findViewById(id).getVisibility();
    }

    private static void search(SubMenu s, String words) {
        // Opens the search panel through the button tagged "82", types the words and presses the
        // panel's search button.
        s.findViewById(R.id.btnsLayout).findViewWithTag("82").performClick();
        ((EditText) s.findViewById(R.id.keywords)).setText(words);
        s.findViewById(R.id.searchPanel).findViewWithTag("search").performClick();
    }

    @Test
    public void genreListSortsSearchesAndMenuKeyTogglesSearchPanel() throws Exception {
        SubMenu s = start(DEVICE, 0, 101);
        // Genre 101 holds five of the eight channels, listed in ascending order.
        assertEquals(Arrays.asList(1001, 1002, 1004, 1005, 1007), ids(s));
        s.findViewById(R.id.titleSortDesc).performClick();
        // The descending sort reverses the order, and the ascending sort restores it.
        assertEquals(Arrays.asList(1007, 1005, 1004, 1002, 1001), ids(s));
        s.findViewById(R.id.titleSortAsc).performClick();
        assertEquals(Arrays.asList(1001, 1002, 1004, 1005, 1007), ids(s));
        View menu = s.findViewById(R.id.btnsLayout).findViewWithTag("82");
        menu.performClick();
        assertEquals(View.VISIBLE, visibility(s, R.id.searchPanel));
        // The same button both opens and closes the search panel.
        menu.performClick();
        assertEquals(View.GONE, visibility(s, R.id.searchPanel));
        search(s, "news");
        // "news" matches only 1002, and running a search also closes the panel.
        assertEquals(Arrays.asList(1002), ids(s));
        assertEquals(View.GONE, visibility(s, R.id.searchPanel));
        search(s, "zzz");
        assertEquals(0, grid(s).getAdapter().getCount());
        // With no match the adapter is empty and display_txt shows no_record.
        assertEquals(s.getString(R.string.no_record), text(s, R.id.display_txt));
    }

    @Test
    public void allChannelsOnceAndFavouritesToggleInDbAndOnServer() throws Exception {
        SubMenu all = start(DEVICE_ALL, 1, 0);
        // listType 1 lists all eight channels, 1001 to 1008.
        assertEquals(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008), ids(all));
        SubMenu fav = open(-1);
        assertEquals(0, ids(fav).size());
        // The favourites genre (-1) is empty at first, so its fav_txt hint is visible.
        assertEquals(View.VISIBLE, visibility(fav, R.id.fav_txt));

        select(all, 1);
        // DPAD_RIGHT on the selected row, 1002, adds it as a favourite.
        key(all, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        String favs = "/__test/favourites?DeviceId=" + DEVICE_ALL;
        // The server is updated asynchronously, so the test polls until its favourites read
        // [1002].
        StubServer.waitFor(() -> serverSays(favs, "[1002]"));
        // Reopening reads the database again: the favourites now list 1002 and the hint is hidden.
        fav = open(-1);
        assertEquals(Arrays.asList(1002), ids(fav));
        assertEquals(View.GONE, visibility(fav, R.id.fav_txt));

        select(fav, 0);
        key(fav, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Pressing right on a favourite removes it, clearing it from both the database and the
        // server.
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DbHelper(app).getFavoriteChannels("number ASC", "%").size());
        StubServer.waitFor(() -> serverSays(favs, "[]"));
    }

    /** Reloads while the first row's EPG load is queued; right marks the focused row after a sort and after a search, and nothing on an empty list. */
    @Test
    public void reloadsKeepTheFocusedRowAndFavouritesGenreOpensFromHome() throws Exception {
        StubServer.setDeviceId(DEVICE_RELOAD);
        StubServer.register(DEVICE_RELOAD, true, false, false, 0);
        // Startup is done by hand so that the Home genre grid stays at hand for a later click.
        Robolectric.buildActivity(Splash.class).setup();
        GridView genres = StubServer.next(Home.class).findViewById(R.id.MenuGrid);
        genres.performItemClick(null, 0, 0);
        SubMenu s = StubServer.next(SubMenu.class);
        s.findViewById(R.id.titleSortDesc).performClick();
        // After the descending sort, right marks the first row in that order.
        key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
        search(s, "zzz");
        // After a search with no results, right has no row to mark.
        key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Advances the main looper by three seconds so the queued EPG load and timers run before
        // the next reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        search(s, "news");
        key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Index 6 opens the favourites genre from Home.
        genres.performItemClick(null, 6, 6);
        SubMenu fav = StubServer.next(SubMenu.class);
        // The favourites are exactly the two rows marked after the sort and after the "news"
        // search, listed as 1002 then 1007.
        assertEquals(Arrays.asList(1002, 1007), ids(fav));
    }

    private static boolean serverSays(String path, String json) {
        try {
            // Comparing through JSONArray.toString normalises spacing. Errors, such as a body that
            // is not an array yet, count as false so waitFor keeps polling.
            return new JSONArray(StubServer.admin(path, null)).toString().equals(json);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void previewFailsOverThenFullScreenChangesChannelsWithEpgAndStats() throws Exception {
        SubMenu s = start(DEVICE, 0, 101);
        // The shadow records the last video URI and playback state.
        ShadowVideoView video = shadowOf((VideoView) s.findViewById(R.id.videoView1));
        select(s, 0);
        click(s, 0);
        // Selecting and then clicking row 0 starts the preview of channel 1001.
        assertEquals(URL + "1.m3u8", video.getVideoURIString());
        video.getOnErrorListener().onError(null, 1, 0);
        // The first error switches to the backup host with the same path.
        assertEquals("http://backup.iptv-vendor.example/live/1.m3u8", video.getVideoURIString());
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals("Unable to connect to source.", ShadowToast.getTextOfLatestToast());
        // A second error stops playback and shows the connection toast.
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        TableLayout epg = s.findViewById(R.id.epgTable);
        // Channel 1001 has ten EPG rows, loaded asynchronously.
        StubServer.waitFor(() -> epg.getChildCount() == 10);
        String first = ((TextView) epg.getChildAt(0).findViewById(R.id.label)).getText().toString();
        assertTrue(first, first.matches("\\d\\d:\\d\\d [AP]M (Morning Show|Noon Report|Afternoon Movie|Evening News)"));
        assertEquals("Playing Now/Jouer maintenant: " + first, text(s, R.id.nowPlaying));
        // substring(9) drops the "hh:mm AM " time prefix, so "07:00 AM Morning Show" becomes
        // "Morning Show".
        assertEquals("Playing Now/Jouer maintenant\n" + first.substring(9), text(s, R.id.nowPlayingTop));
        // Playing the preview logs a stat for 1001 under DEVICE.
        StubServer.waitFor(() -> hasStat(1001));

        // Clicking the row that is already playing switches to full screen, which hides
        // layoutFocus.
        click(s, 0);
        assertEquals(View.GONE, visibility(s, R.id.layoutFocus));
        key(s, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN from the first row wraps to the last row, 1007, which has no EPG.
        assertEquals(URL + "7.m3u8", video.getVideoURIString());
        StubServer.waitFor(() -> epg.getChildCount() == 1
                && "EPG Not Available".equals(((TextView) epg.getChildAt(0).findViewById(R.id.label)).getText().toString()));
        key(s, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(URL + "1.m3u8", video.getVideoURIString());
        key(s, KeyEvent.KEYCODE_DPAD_UP);
        // UP moves forward through the list: from 1007 it wraps to 1001, then goes to 1002.
        assertEquals(URL + "2.m3u8", video.getVideoURIString());
        key(s, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(s, R.id.layoutFocus));
        // BACK in full screen returns to the list without finishing the activity.
        assertFalse(s.isFinishing());
        click(s, 1);
        assertEquals(View.GONE, visibility(s, R.id.layoutFocus));
        key(s, KeyEvent.KEYCODE_DPAD_CENTER);
        // DPAD_CENTER also leaves full screen.
        assertEquals(View.VISIBLE, visibility(s, R.id.layoutFocus));

        // Waits for pending stat requests to arrive before counting them.
        Thread.sleep(1000);
        int logged = stats().length();
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(1000);
        // After destroy, five minutes of main-looper time add no stats.
        assertEquals(logged, stats().length());
    }

    private static JSONArray stats() throws Exception {
        // The stub's admin endpoint lists every stat recorded for DEVICE.
        return new JSONArray(StubServer.admin("/__test/stats?DeviceId=" + DEVICE, null));
    }

    private static boolean hasStat(int id) {
        try {
            JSONArray stats = stats();
            for (int i = 0; i < stats.length(); i++)
                if (stats.getJSONObject(i).getInt("Id") == id && DEVICE.equals(stats.getJSONObject(i).getString("DeviceId")))
                    return true;
        } catch (Exception e) {
        }
        // A failed query, like a missing record, yields false so that polling continues.
        return false;
    }
}
