/*
 * Checks ValueObjectBase's parsing from JSON. It covers defaults for missing optional keys, the
 * loss of a required key, mapping a className to a class, duration formatting, shortening a long
 * message, and surviving Java serialization with children and the subscribed flag set.
 */
package com.lorlerix.iptv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueObjectBaseTest {
    private static ValueObjectBase parse(String json) throws Exception {
        return new ValueObjectBase(new JSONObject(json));
    }

    @Test
    public void optionalKeysDefaultAndMissingRequiredKeyStopsParsing() throws Exception {
        // An empty title and the description text "null" both show as "--".
        ValueObjectBase bare = parse("{title:'',description:'null',thumbnail:'t',id:'7'}");
        assertEquals(7, bare.getID());
        assertEquals(0, bare.getChannelNo() + bare.getFavorite() + bare.geIstSubscribed() + bare.getCategoryId());
        // With no durationSec, the duration defaults to "00 h 01 min ".
        assertEquals("00 h 01 min ", bare.getDuration());
        assertEquals("", bare.getPlayURL());
        // With no flag or className, the defaults are "tvleaf" and VideoPlayer.
        assertEquals("tvleaf", bare.getFlag());
        assertEquals(VideoPlayer.class, bare.getClassObj());
        assertEquals("True", bare.getMetaObject().getString("HDContent"));
        assertEquals("--", bare.getLabel());
        assertEquals("--", bare.getMessage());

        // Without a thumbnail, parsing stops early: the id stays 0, and the given flag and
        // className are ignored.
        ValueObjectBase noThumb = parse("{title:'X',description:'d',id:'8',flag:'movie',className:'com.lorlerix.iptv.Home'}");
        assertEquals(0, noThumb.getID());
        assertEquals("tvleaf", noThumb.getFlag());
        assertEquals(VideoPlayer.class, noThumb.getClassObj());
    }

    @Test
    public void classPrefixDurationAndMessageCap() throws Exception {
        ValueObjectBase o = parse("{title:'T',description:'abcdefghijklmnopqrstuvwxyz0123456789',thumbnail:'t',id:'9',"
                + "durationSec:'3725',className:'com.iptv.app.HomeNew',flag:'MenuItem'}");
        // A className under "com.iptv.app" resolves to this package's HomeNew.
        assertEquals(HomeNew.class, o.getClassObj());
        // 3725 s is 1 h 2 min 5 s; the seconds are dropped, giving "01 h 02 min ".
        assertEquals("01 h 02 min ", o.getDuration());
        // The 36-character description is cut to its first 30 characters, followed by "...".
        assertEquals("abcdefghijklmnopqrstuvwxyz0123...", o.getMessage());
        assertEquals("MenuItem", o.getFlag());
    }

    @Test
    public void itemWithoutDescriptionKeepsDefaultsAndSurvivesBeingPassedOn() throws Exception {
        ValueObjectBase o = parse("{title:'Only a title',id:'5'}");
        // Without a description, the basic description falls back to the title.
        assertEquals("Only a title", o.getBasicDescription());
        assertEquals("True", o.getMetaObject().getString("HDContent"));
        o.setIsSubscribed(true);
        assertEquals(1, o.geIstSubscribed());
        o.setChildren(new JSONArray("[{id:'6'}]"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization must keep the children array and the subscribed
        // flag.
        new ObjectOutputStream(bytes).writeObject(o);
        ValueObjectBase copy = (ValueObjectBase) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("6", copy.getChildren().getJSONObject(0).getString("id"));
        assertEquals(1, copy.geIstSubscribed());
    }
}
