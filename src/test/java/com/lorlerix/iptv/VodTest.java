/*
 * Drives the video-on-demand screens under Robolectric against StubServer. Each test fetches a
 * catalogue item from the server's smartlist and starts the matching activity with it as the
 * "DataObj" extra. It waits for the asynchronous lists to fill, then clicks through to detail and
 * player activities and checks their text, visibility and extras. The helpers chain node, start,
 * menu and open, and StubServer.next hands over each activity that a click starts.
 */
package com.lorlerix.iptv;

import static com.lorlerix.iptv.StubServer.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins with a started stub server and the same
        // device id.
        StubServer.start(0);
        StubServer.setDeviceId("v0d7e57d3v1c");
    }

    /** The item as the server lists it under its parent. */
    static ValueObjectBase node(int parent, int id) throws Exception {
        // Lists up to 50 children of parent and scans them for the id. The loop has no bound, so
        // an id missing from those 50 ends in the JSONException that getJSONObject throws past the
        // array's end.
        JSONArray arr = new JSONObject(StubServer.admin("/v2/smartlist/", "{\"Id\":" + parent + ",\"Limit\":50}")).getJSONArray("data");
        for (int i = 0; ; i++)
            if (arr.getJSONObject(i).getInt("id") == id)
                return new ValueObjectBase(arr.getJSONObject(i));
    }

    static <T extends android.app.Activity> T start(Class<T> c, ValueObjectBase o) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // loading has begun when this returns.
        return Robolectric.buildActivity(c, new Intent().putExtra("DataObj", o)).setup().get();
    }

    private static VodMenu menu(int category) throws Exception {
        VodMenu m = start(VodMenu.class, node(0, category));
        GridView g = m.findViewById(R.id.MenuGrid);
        // The grid fills only after the server replies, so the menu is returned once it holds at
        // least one item.
        StubServer.waitFor(() -> g.getCount() > 0);
        return m;
    }

    private static MovieActivity open(VodMenu m, int position) throws Exception {
        GridView g = m.findViewById(R.id.MenuGrid);
        // A null view is enough here because the click reaches the grid's item-click listener with
        // the position used as both position and id.
        g.performItemClick(null, position, position);
        return StubServer.next(MovieActivity.class);
    }

    @Test
    public void movieListOpensDetailsAndPlaysOnlyWhenSubscribed() throws Exception {
        // Category 201 lists 14 movies, shown upper-cased in the grid but in their own case on the
        // details screen.
        VodMenu m = menu(201);
        GridView g = m.findViewById(R.id.MenuGrid);
        assertEquals(14, g.getCount());
        assertEquals("BLUE HORIZON", HomeTest.label(g, 0));
        assertEquals("ZEBRA CROSSING", HomeTest.label(g, 13));

        MovieActivity movie = open(m, 0);
        assertEquals("Blue Horizon", text(movie, R.id.title));
        // The expected duration keeps its trailing space, so any change to that formatting must
        // keep it.
        assertEquals("01 h 44 min ", text(movie, R.id.durationTxt));
        assertEquals("Blue Horizon, a adventure film.", text(movie, R.id.description));
        assertEquals("Genre: Adventure", text(movie, R.id.genreTxt));
        assertEquals("Actors: Ann Lee, Bo Chen", text(movie, R.id.actorTxt));
        assertEquals("Director: Sam Hart", text(movie, R.id.directorTxt));
        assertEquals("2002", text(movie, R.id.yearTxt));
        assertEquals(R.drawable.ic_launcher, shadowOf(((ImageView) movie.findViewById(R.id.thumb)).getDrawable()).getCreatedFromResId());
        // A title the user may play hides the subscription notice, and play starts VideoPlayer
        // with the item as statsObject.
        assertEquals(View.GONE, movie.findViewById(R.id.subscribedTxt).getVisibility());
        movie.findViewById(R.id.playBtn).performClick();
        assertEquals("Blue Horizon", StubServer.next(VideoPlayer.class).statsObject.getLabel());

        // Position 12 is the locked title: the play button is gone and the notice shows instead.
        MovieActivity locked = open(m, 12);
        assertEquals("Winter Garden", text(locked, R.id.title));
        assertEquals(View.GONE, locked.findViewById(R.id.playBtn).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.subscribedTxt).getVisibility());
    }

    @Test
    public void seriesListsSeasonsAndPlaysEpisodes() throws Exception {
        // Category 202 holds series. Position 0 has two seasons, and its episode list starts on
        // the first season's three episodes.
        MovieActivity series = open(menu(202), 0);
        LinearLayout seasons = series.findViewById(R.id.seasonsPanel);
        ListView episodes = series.findViewById(R.id.episodeList);
        // Season buttons appear only after the season list arrives, so the test waits on the
        // panel's child count.
        StubServer.waitFor(() -> seasons.getChildCount() == 2);
        assertEquals("Season 2", ((Button) seasons.getChildAt(1)).getText().toString());
        assertEquals(3, episodes.getCount());
        assertEquals("Episode 1 Arrival", ((ValueObjectBase) episodes.getItemAtPosition(0)).getLabel());
        seasons.getChildAt(1).performClick();
        assertEquals(2, episodes.getCount());
        // The player gets episode 2125 and its position within the chosen season, 1, as the index
        // extra.
        episodes.performItemClick(null, 1, 1);
        VideoPlayer p = StubServer.next(VideoPlayer.class);
        assertEquals(2125, p.statsObject.getID());
        assertEquals(1, p.getIntent().getIntExtra("index", -1));
    }

    @Test
    public void seriesWithoutEpisodesStayOpenAndDetailsReopenWithoutData() throws Exception {
        VodMenu m = menu(202);
        for (int position : new int[]{1, 2}) {
            MovieActivity series = open(m, position);
            // A count of zero cannot tell an empty reply from one not yet applied, so the test
            // first waits for the adapter to be set.
            StubServer.waitFor(() -> ((ListView) series.findViewById(R.id.episodeList)).getAdapter() != null);
            assertEquals(0, ((ListView) series.findViewById(R.id.episodeList)).getCount());
            series.findViewById(R.id.playBtn).performClick();
            // With no episodes, play starts no activity.
            assertNull(shadowOf(series.getApplication()).getNextStartedActivity());
        }
        // Built with an empty intent, the details screen is expected to show the series opened
        // last in the loop rather than data from the extra.
        MovieActivity again = Robolectric.buildActivity(MovieActivity.class, new Intent()).setup().get();
        assertEquals("Quiet Valley", text(again, R.id.title));
    }

    @Test
    public void vodHomeRowsPageAtTheEndAndSearch() throws Exception {
        // Category 301 opens the VOD home, whose container holds header TextViews and RecyclerView
        // rows in turn, 9 children in all.
        HomeNew home = start(HomeNew.class, node(0, 301));
        LinearLayout rows = home.findViewById(R.id.listContainer);
        StubServer.waitFor(() -> rows.getChildCount() == 9);
        assertEquals("NEW RELEASES", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("CLASSICS", ((TextView) rows.getChildAt(6)).getText().toString());
        RecyclerView row = (RecyclerView) rows.getChildAt(1);
        // In the RecyclerView stub the only child is the horizontal LinearLayout of item views.
        // Row 1 starts with 10 items and row 4 with 4.
        ViewGroup items = (ViewGroup) row.getChildAt(0);
        assertEquals(10, items.getChildCount());
        assertEquals(4, ((ViewGroup) ((RecyclerView) rows.getChildAt(4)).getChildAt(0)).getChildCount());
        // Scrolling is only possible once layout has made the items wider than the row.
        StubServer.waitFor(() -> items.getWidth() > row.getWidth());
        // Scrolling to the end fires the row's scroll listeners and, 100 ms later in the stub, the
        // idle state. The next page is loaded then, and the row grows from 10 to 12 items.
        row.scrollTo(items.getWidth(), 0);
        StubServer.waitFor(() -> items.getChildCount() == 12);
        // A set of the 12 labels would shrink if a page repeated items already shown.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 12; i++)
            titles.add(((TextView) items.getChildAt(i).findViewById(R.id.label)).getText().toString());
        assertEquals(12, titles.size());
        items.getChildAt(11).performClick();
        assertEquals("Winter Garden", text(StubServer.next(MovieActivity.class), R.id.title));

        home.findViewById(R.id.searchBtnMain).performClick();
        View panel = home.findViewById(R.id.searchPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) home.findViewById(R.id.keywords)).setText("midnight");
        panel.findViewWithTag("search").performClick();
        GridView found = home.findViewById(R.id.MenuGrid);
        // Search results fill the home screen's MenuGrid, and "midnight" matches one title.
        StubServer.waitFor(() -> found.getCount() == 1);
        found.performItemClick(null, 0, 0);
        assertEquals("Midnight Harbour", text(StubServer.next(MovieActivity.class), R.id.title));

        ((EditText) home.findViewById(R.id.keywords)).setText("no such title");
        panel.findViewWithTag("search").performClick();
        // A query with no match shows the no_search string in searchResults.
        StubServer.waitFor(() -> text(home, R.id.searchResults).equals(home.getString(R.string.no_search)));
    }
}
