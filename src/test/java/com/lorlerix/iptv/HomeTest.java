/*
 * Uses Robolectric tests to drive Home against a StubServer that is restarted before each test.
 * The first test goes through Splash to the top Home, checks the six genre labels and where each
 * click leads, opens the SPORTS sub-genres, and checks that back must be pressed twice to close.
 * The second test starts Home directly on an uncached genre and checks that the grid is fetched
 * from the server and stored in DbHelper.
 */
package com.lorlerix.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import helpers.DbHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The device id registered with the stub server for these tests.
     */
    private static final String DEVICE = "h0me7e57d3v1";

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        StubServer.setDeviceId(DEVICE);
    }

    static String label(GridView g, int i) {
        // Builds a fresh row view for index i from the adapter, so labels can be read without the
        // grid having been laid out.
        return ((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.label)).getText().toString();
    }

    private static GridView grid(Home h) {
        return h.findViewById(R.id.MenuGrid);
    }

    private static Intent click(GridView g, int i) {
        g.performItemClick(null, i, i);
        // Returns the intent that the click started, taken off the shadow application's queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startupGenresRouteByFlagAndBackTwiceCloses() throws Exception {
        // A last argument of 0, the listType of LiveTvTest.start, makes Splash open Home rather
        // than SubMenu.
        StubServer.register(DEVICE, true, false, false, 0);
        Robolectric.buildActivity(Splash.class).setup();
        Home home = StubServer.next(Home.class);
        GridView g = grid(home);
        String[] names = {"LIVE TV", "NEWS", "MOVIES", "DRAMA", "VIDEO CLUB", "SPORTS"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], label(g, i));
        // Only the first five genres are checked by intent; SPORTS opens another Home, which is
        // picked up through StubServer.next below.
        Class<?>[] targets = {SubMenu.class, SubMenu.class, VodMenu.class, VodMenu.class, HomeNew.class};
        for (int i = 0; i < targets.length; i++) {
            Intent in = click(g, i);
            assertEquals(targets[i].getName(), in.getComponent().getClassName());
            assertEquals(names[i], ((ValueObjectBase) in.getSerializableExtra("DataObj")).getLabel().toUpperCase());
        }
        g.performItemClick(null, 5, 5);
        Home sports = StubServer.next(Home.class);
        // SPORTS has exactly the two sub-genres FOOTBALL and MOTORSPORT.
        assertEquals(2, grid(sports).getCount());
        assertEquals("FOOTBALL", label(grid(sports), 0));
        assertEquals("MOTORSPORT", label(grid(sports), 1));

        // The first back press only shows the "press again" toast; the second finishes Home.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("back button once again"));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void emptyGenreIsFetchedAndCached() throws Exception {
        // Precondition: nothing is cached for genre 401, so the grid can only come from the
        // server.
        assertTrue(new DbHelper(RuntimeEnvironment.getApplication()).getGenreList("401").isEmpty());
        ValueObjectBase sports = new ValueObjectBase();
        sports.setFlag("MenuItem");
        sports.setId(401);
        Home h = Robolectric.buildActivity(Home.class, new Intent().putExtra("DataObj", sports)).setup().get();
        // The fetch completes asynchronously, so the test polls until both rows have arrived.
        StubServer.waitFor(() -> grid(h).getCount() == 2);
        assertEquals("MOTORSPORT", label(grid(h), 1));
        // The stored label keeps the server's case, "Football"; only the grid shows it
        // upper-cased.
        assertEquals("Football", new DbHelper(h).getGenreList("401").get(0).getLabel());
        Intent in = click(grid(h), 1);
        // A sub-genre under genre 401 opens SubMenu.
        assertEquals(SubMenu.class.getName(), in.getComponent().getClassName());
    }
}
