/*
 * Checks the rules behind live TV, one area per test. It covers DbHelper's channel queries,
 * favourites and EPG storage in the Robolectric application database, and
 * RestHelper.callApiString's success and failure callbacks against StubServer. It also covers
 * VideoManager's switch to a backup stream and EpgAdaptor's row text. Channels come from ch, which
 * derives both stream URLs from the id, and results are compared as ordered id lists built by ids.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import Models.SoftErrors;

import com.lorlerix.VideoManager;
import com.lorlerix.iptv.StubServer;
import com.lorlerix.iptv.ValueObjectBase;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Rules under live TV: DbHelper channels/favourites/EPG, RestHelper.callApiString, VideoManager, EpgAdaptor (J14). */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DbHelper db = new DbHelper(ctx);

    private static ValueObjectBase ch(int id, int genre, int number, String title) throws Exception {
        return new ValueObjectBase(new JSONObject().put("title", title).put("description", "").put("thumbnail", "")
                .put("id", "" + id).put("categoryId", genre).put("channelNumber", number)
                .put("securePlayUrl", "http://main/" + id).put("failoverPlayUrl", "http://backup/" + id));
    }

    private static List<Integer> ids(List<ValueObjectBase> list) {
        List<Integer> out = new ArrayList<>();
        for (ValueObjectBase v : list) out.add(v.getID());
        return out;
    }

    @Test
    public void channelsByGenreAllAndFavouritesSortFilterAndToggleEveryRow() throws Exception {
        // Channel 1 is inserted twice, under genres 10 and 20, both times with number 3.
        db.insertChannels(Arrays.asList(ch(1, 10, 3, "Alpha News"), ch(1, 20, 3, "Alpha News"),
                ch(2, 10, 1, "Beta"), ch(3, 20, 2, "Gamma News")));
        // Genre 10 sorted by ascending number puts Beta (1) before Alpha News (3), giving ids 2
        // then 1. The pattern % matches every title.
        assertEquals(Arrays.asList(2, 1), ids(db.getChannelsByGenre("10", "number ASC", "%")));
        assertEquals(Arrays.asList(1, 2), ids(db.getChannelsByGenre("10", "number DESC", "%")));
        // The pattern matches titles regardless of case: %news% keeps Gamma News (2) and Alpha
        // News (3) in genre 20.
        assertEquals(Arrays.asList(3, 1), ids(db.getChannelsByGenre("20", "number ASC", "%news%")));
        // All channels lists channel 1 only once despite its two genre rows: numbers 3, 2 and 1
        // give ids 1, 3 and 2.
        assertEquals(Arrays.asList(1, 3, 2), ids(db.getAllChannels("number DESC", "%")));
        assertEquals(Arrays.asList(3), ids(db.getAllChannels("number ASC", "%gam%")));

        // Favouriting channel 1 through its genre-10 row also marks its genre-20 row, so the flag
        // follows the channel id. Calling setFavorite again on a favourite clears it.
        db.setFavorite(db.getChannelsByGenre("10", "number DESC", "%").get(0));
        assertEquals(Arrays.asList(1), ids(db.getFavoriteChannels("number ASC", "%")));
        assertEquals(1, db.getChannelsByGenre("20", "number DESC", "%").get(0).getFavorite());
        assertEquals(0, db.getFavoriteChannels("number ASC", "%zz%").size());
        db.setFavorite(db.getFavoriteChannels("number ASC", "%").get(0));
        assertEquals(0, db.getFavoriteChannels("number ASC", "%").size());
    }

    @Test
    public void epgDropsEntriesEndedOverFiveHoursAgoAndUnparsableOnesKeepsInsertOrderUpToTen() throws Exception {
        // End times are written in UTC with no offset, the form the test expects insertEPG to
        // read.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis(), h = 3600000L;
        JSONArray epg = new JSONArray();
        epg.put(new JSONObject().put("Id", "1").put("Title", "old").put("EndTime", utc.format(new Date(now - 6 * h))));
        epg.put(new JSONObject().put("Id", "2").put("Title", "recent").put("EndTime", utc.format(new Date(now - 4 * h))));
        // "old" ended 6 h ago, past the 5 h limit, and "soon" cannot be parsed, so both are
        // dropped. "recent" ended 4 h ago and stays.
        epg.put(new JSONObject().put("Id", "3").put("Title", "bad").put("EndTime", "soon"));
        List<String> expected = new ArrayList<>(Arrays.asList("recent"));
        // Future entries go in with falling end times, p12 down to p1. The stored list keeps
        // insert order and stops at 10: recent plus p12 to p4, so p3 to p1 are cut.
        for (int i = 12; i > 0; i--) {
            epg.put(new JSONObject().put("Id", "x" + i).put("Title", "p" + i).put("EndTime", utc.format(new Date(now + i * h))));
            if (expected.size() < 10) expected.add("p" + i);
        }
        db.insertEPG(epg, 7);
        // Channel 8's entry is stored apart and never reaches channel 7's list.
        db.insertEPG(new JSONArray().put(new JSONObject().put("Id", "9").put("Title", "other").put("EndTime", utc.format(new Date(now + h)))), 8);
        assertEquals(expected, db.getEPG(7));
        // Now playing is channel 7's first stored entry, recent, even though it has already ended.
        assertEquals("recent", db.getNowPlaying(7));
        assertEquals(Arrays.asList("other"), db.getEPG(8));
    }

    @Test
    public void callApiStringWrapsRawReplyWithChannelIdAndMapsFailures() throws Exception {
        StubServer.start(0);
        final List<String> got = new ArrayList<>();
        IRestHelper ui = new IRestHelper() {
            public void eventSuccess(String tag, JSONObject r) {
                // Success records the tag, the length of the epg array and channelId; failure
                // records the tag and the message.
                got.add(tag + " " + r.optJSONArray("epg").length() + " " + r.optInt("channelId"));
            }

            public void eventFailure(String tag, SoftErrors e) {
                got.add(tag + " " + e.getMessage());
            }
        };
        RestHelper rest = new RestHelper(ui, ctx);
        // For v2/epg with limit 3 the stub replies with three entries. Success wraps the raw reply
        // as epg, with channelId taken from the request's Id, 1003.
        rest.callApiString(Constents.Server + "v2/epg/", "epg", new JSONObject("{Id:1003,limit:3}"));
        StubServer.waitFor(() -> got.size() == 1);
        // An unknown path gives the server-failure text, still under the request's own tag.
        rest.callApiString(Constents.Server + "v2/nothing/", "epg", new JSONObject("{Id:1003}"));
        StubServer.waitFor(() -> got.size() == 2);
        // The request's proxy port is pointed at a socket that is already closed, so the
        // connection fails. That failure is reported under the tag network instead of epg.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            rest.callApiString(Constents.Server + "v2/epg/", "epg", new JSONObject("{Id:1003}"));
            StubServer.waitFor(() -> got.size() == 3);
        } finally {
            // The old port is restored even if the wait fails, so later requests use the proxy as
            // before.
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(Arrays.asList("epg 3 1003",
                "epg We are facing technical difficulties, please re-try after few minutes.",
                "network Cannot connect to Internet...Please check your connection!"), got);
    }

    @Test
    public void videoManagerFailsOverOnlyOncePerStream() throws Exception {
        VideoView view = new VideoView(ctx);
        ShadowVideoView video = shadowOf(view);
        VideoManager vm = new VideoManager(view, ctx);
        vm.initPlayer();
        vm.playStream(ch(1, 10, 1, "A"));
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("http://backup/1", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // An error on the backup does not fail over again. It shows a toast and stops, and a later
        // completion leaves the player stopped.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals("Unable to connect to source.", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // A new stream resets this: channel 2 starts on its main URL, and an error there switches
        // it to the backup with a toast.
        vm.playStream(ch(2, 10, 1, "B"));
        assertEquals("http://main/2", video.getVideoURIString());
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals("Connecting to backup stream.", ShadowToast.getTextOfLatestToast());
        assertEquals("http://backup/2", video.getVideoURIString());
    }

    @Test
    public void epgAdaptorShowsTitleUpperCasedOrEmpty() {
        // Each row is a JSON string, and its Title is shown upper-cased.
        EpgAdaptor adaptor = new EpgAdaptor(ctx, Arrays.asList("{\"Title\":\"08:00 PM Evening News\"}", "{\"Id\":\"1\"}", "not json"),
                com.lorlerix.iptv.R.layout.epg_row);
        LinearLayout parent = new LinearLayout(ctx);
        View row = adaptor.getView(0, null, parent);
        assertEquals("08:00 PM EVENING NEWS", ((TextView) row.findViewById(com.lorlerix.iptv.R.id.title)).getText().toString());
        // A row with no Title gives empty text, even in a reused view that held a title. A row
        // that is not JSON gives empty text too, yet still counts.
        assertEquals("", ((TextView) adaptor.getView(1, row, parent).findViewById(com.lorlerix.iptv.R.id.title)).getText().toString());
        assertEquals("", ((TextView) adaptor.getView(2, null, parent).findViewById(com.lorlerix.iptv.R.id.title)).getText().toString());
        assertEquals(3, adaptor.getCount());
    }
}
