/*
 * Covers the paged message list, the message screen, the key reader and the recent-search
 * provider. open wraps a category JSON in a ValueObjectBase and hands it to MessageActivity.
 * scrollToEnd makes the list report that its last rows are visible, which is what triggers a page
 * request. Replies arrive on network threads, so the tests go through StubServer.waitFor, which
 * advances the main looper until a condition holds. setUp starts the server and sets the device id
 * before any activity is built.
 */
package com.lorlerix.iptv;

import static com.lorlerix.iptv.StubServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.SoftErrors;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String DEVICE = "m5e4s3s2a1g0";

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        StubServer.setDeviceId(DEVICE);
    }

    private static MessageActivity open(String id) throws Exception {
        // The category id selects the server's data: "501" yields 25 messages and "502" none, as
        // the tests expect.
        ValueObjectBase cat = new ValueObjectBase(new JSONObject("{\"title\":\"Messages\",\"description\":\"\","
                + "\"thumbnail\":\"ic_launcher\",\"id\":\"" + id + "\",\"flag\":\"messages\"}"));
        return Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("DataObj", cat)).setup().get();
    }

    private static void scrollToEnd(ListView list) {
        int n = list.getAdapter().getCount();
        // The arguments are first visible row, visible count and total. With 20 rows this is
        // onScroll(list, 15, 5, 20), so the first visible row plus the visible count equals the
        // total, which is the end of the list.
        shadowOf(list).getOnScrollListener().onScroll(list, n - 5, 5, n);
    }

    @Test
    public void messagesArePagedAtTheListEndAndOpenTheMessageScreen() throws Exception {
        MessageActivity act = open("501");
        ListView list = act.findViewById(R.id.MenuGrid);
        // The first page holds 20 rows, and a hidden dialog means loading has finished.
        StubServer.waitFor(() -> list.getAdapter().getCount() == 20 && !act.dialog.isShowing());
        assertEquals("Messages", act.getTitle().toString());
        scrollToEnd(list);
        scrollToEnd(list); // page 2 is pending: no second request
        // 20 plus 5 gives 25. A duplicate request for page 2 would push the count past 25.
        StubServer.waitFor(() -> list.getAdapter().getCount() == 25 && !act.dialog.isShowing());
        // "%02d" pads the number, so row 0 must start with "Notice 01 " and row 24 with "Notice 25
        // ".
        for (int i = 0; i < 25; i++) {
            assertTrue(((ValueObjectBase) list.getAdapter().getItem(i)).getLabel().startsWith(String.format("Notice %02d ", i + 1)));
        }
        scrollToEnd(list); // last page reached: nothing more is requested
        assertFalse(act.dialog.isShowing());
        // Advances the looper clock, lets real time pass for any stray reply, then drains the
        // looper again before checking that no rows were added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, list.getAdapter().getCount());
        // The "No Record Found" text stays empty when rows exist.
        assertEquals("", text(act, R.id.display_txt));

        // Position 21 is the 22nd row, so the message screen shows "Notice 22".
        list.performItemClick(null, 21, 21);
        ActivationMessage msg = StubServer.next(ActivationMessage.class);
        assertEquals("Notice 22 New channels added", text(msg, R.id.Subject));
        assertEquals("Message number 22: new channels added. Thank you for watching.", text(msg, R.id.MessageTxt));
    }

    @Test
    public void emptyCategoryShowsNoRecordFound() throws Exception {
        MessageActivity act = open("502");
        // The empty category has no rows, and its text appears only after the reply, so the test
        // waits for it.
        StubServer.waitFor(() -> "No Record Found".equals(text(act, R.id.display_txt)));
        assertEquals(0, ((ListView) act.findViewById(R.id.MenuGrid)).getAdapter().getCount());
    }

    @Test
    public void messageScreenShowsSubjectMessageDateAndDeviceId() {
        SoftErrors e = new SoftErrors();
        e.setSubject("Account");
        e.setMessage("Device is inactive.");
        e.setPublishedAt("05-03-2025");
        // A SoftErrors extra fills the message screen directly, without the server.
        Activity a = Robolectric.buildActivity(ActivationMessage.class, new Intent().putExtra("DataObj", e)).setup().get();
        assertEquals("Account", text(a, R.id.Subject));
        assertEquals("Device is inactive.", text(a, R.id.MessageTxt));
        assertEquals("05-03-2025", text(a, R.id.publishDate));
        // The device id is shown in upper case; trim drops the whitespace around the label.
        assertEquals("Device Id: " + DEVICE.toUpperCase(), text(a, R.id.deviceId).trim());
    }

    @Test
    public void readKeysShowsEachKeyCodeAndBackCloses() {
        Activity a = Robolectric.buildActivity(ReadKeys.class).setup().get();
        // A platform key code and the raw code 271 must each be echoed as "( code )".
        for (int code : new int[]{KeyEvent.KEYCODE_A, 271}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            assertEquals("( " + code + " )", text(a, R.id.keyNumber));
        }
        assertFalse(a.isFinishing());
        // Sends a full back press, down then up, after which the activity must be finishing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    private static List<String> suggestions(String filter) {
        // Queries the provider's suggestion path, passing the filter as the only selection
        // argument and reading the suggest_text_1 column.
        Uri uri = Uri.parse("content://" + RecentSugestionProvider.AUTHORITY + "/search_suggest_query");
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[]{filter}, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
            }
        }
        return out;
    }

    @Test
    public void recentQueriesComeBackNewestFirst() throws Exception {
        SearchRecentSuggestions saved = new SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
                RecentSugestionProvider.AUTHORITY, RecentSugestionProvider.MODE);
        // "winter" is saved twice, and the expected list has it once, at the top.
        for (String q : new String[]{"winter", "harbour", "football", "winter"}) {
            saved.saveRecentQuery(q, null);
            // Each save is applied off the main thread, so the test waits until the newest
            // suggestion is this query.
            StubServer.waitFor(() -> !suggestions("").isEmpty() && suggestions("").get(0).equals(q));
            // Moves the looper clock on by a second, so consecutive saves are a second apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(List.of("winter", "football", "harbour"), suggestions(""));
        // The filter "harb" matches only "harbour".
        assertEquals(List.of("harbour"), suggestions("harb"));
    }
}
