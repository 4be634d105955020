/*
 * Keeps the app's local SQLite data: a single settings row, resume positions per video, and cached
 * channel, genre and EPG tables. Channel and genre caches are replaced wholesale from lists of
 * ValueObjectBase and read back as new ValueObjectBase objects built from JSONObjects with fixed
 * keys. EPG rows are replaced one channel at a time from a JSON array and queried for titles whose
 * end time passes a cutoff. Every method gets its database through SQLiteOpenHelper's
 * getReadableDatabase or getWritableDatabase, so the first call creates the schema through
 * onCreate, and any change of DATABASE_VERSION drops and rebuilds all five tables.
 */
package helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlerix.iptv.ValueObjectBase;
import com.lorlerix.iptv.sqlite.models.SettingsModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbHelper extends SQLiteOpenHelper {

    private static  final String LOG = "DatabaseHelper";
    public static final String DATABASE_NAME = "SmartrixipTv.Db";
    /**
     * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
     * next open, and both of them wipe every table.
     */
    public static final int DATABASE_VERSION = 9;

    /**
     * UserId is the INTEGER PRIMARY KEY, so it doubles as the rowid and saveUpdateSettings can
     * find at most one row per user.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE AppSettings (UserId INTEGER PRIMARY KEY, DeviceId TEXT," +
                    "GcmId TEXT, LastAuth INTEGER," +
                    "UserName TEXT, Password TEXT," +
                    "PrefString TEXT," +
                    "NickName TEXT," +
                    "ApiKey TEXT)";

    /**
     * The table has no key or unique constraint; there is one row per VideoId only because
     * saveVideoInfo checks for an existing row before inserting.
     */
    private static final String SQL_CREATE_VIDEO_INFO =
            "CREATE TABLE VideoPlayInfo (VideoId TEXT, LastSeek INTEGER, LastUpdate INTEGER)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS AppSettings";

    private static final String SQL_DELETE_VIDEO_INFO =
            "DROP TABLE IF EXISTS VideoPlayInfo";

	/* Channel table */
    public static final String CHANNEL_TABLE = "channels";

    /* column names for channels table */
    private static final String id = "id";
    /**
     * These column names are shared: id, label, description, list_id, thumbnail, created_at,
     * is_subscribed and meta_data are reused by the genre and EPG create statements below.
     */
    private static final String list_id = "list_id";
    private static final String genre_id = "genre_id";
    private static final String label = "label";
    private static final String description = "description";
    private static final String thumbnail = "thumbnail";
    private static final String url = "url";
    private static final String is_allowed = "is_allowed";
    private static final String backup_url = "backup_url";
    private static final String is_subscribed = "is_subscribed";
    private static final String favorite = "favorite";
    private static final String locked = "locked";
    private static final String number = "number";
    private static final String meta_data="meta_data";
    /**
     * The create statement below fixes column positions as id 0, list_id 1, genre_id 2, label 3,
     * description 4, locked 5, favorite 6, number 7, thumbnail 8, url 9, is_allowed 10, backup_url
     * 11, created_at 12, is_subscribed 13, meta_data 14; getChannelsByGenre reads SELECT * by
     * these positions, so reordering or inserting columns shifts its reads.
     */
    private static final String created_at = "created_at";
    /* Channel table create statement  */

    private static final String CREATE_CHANNEL_TABLE = "create table "+
            CHANNEL_TABLE + " ("+id+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            list_id+" INTEGER, "+
            genre_id+" INTEGER, "+
            label+" TEXT, "+
            description+" TEXT, "+
            locked+" INTEGER, "+
            favorite+" INTEGER, "+
            number+" INTEGER, "+
            thumbnail+" TEXT, "+
            url+" TEXT, "+
            is_allowed+" INTEGER, "+
            backup_url+" TEXT, "+
            created_at+" DATETIME,"+
            is_subscribed+" INTEGER, "+
            meta_data+" TEXT)";

    /* Genre table */
    public static final String GENRE_TABLE = "genre";

    /* column names for Genre table */
    private static final String display_order = "display_order";
    private static final String parent_id = "parent_id";
    /**
     * The genre table's positions are id 0, label 1, description 2, list_id 3, display_order 4,
     * parent_id 5, thumbnail 6, flag 7, created_at 8, is_subscribed 9, meta_data 10, and
     * getGenreList and getParentGenreList read them by index.
     */
    private static final String flag = "flag";

    /* Genre table create statement  */
    private static final String CREATE_GENRE_TABLE = "create table "+
            GENRE_TABLE + " ("+id+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            label+" TEXT, "+
            description+" TEXT,  "+
            list_id+" INTEGER, "+
            display_order+" INTEGER, "+
            parent_id+" INTEGER, "+
            thumbnail+" TEXT, "+
            flag+" TEXT,  "+
            created_at+" DATETIME,"+
            is_subscribed+" INTEGER, "+
            meta_data+" TEXT)";

    /* EPG table */
    public static final String EPG_TABLE = "epg";

    /* column names for EPG table */

    private static final String channel_id = "channel_id";
    private static final String epg_date = "epg_date";

    /**
     * EPG positions are id 0, label 1, list_id 2, channel_id 3, epg_date 4; getEPG and
     * getNowPlaying take label from index 1, and epg_date holds the text written by insertEPG.
     */
    private static final String CREATE_EPG_TABLE = "create table "+
            EPG_TABLE + " ("+id+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            label+" TEXT, "+
            list_id+" INTEGER, "+
            channel_id+" INTEGER, "+
            epg_date+" DATETIME)";

    public DbHelper(Context context) {
        // A null CursorFactory makes every query return the platform's default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet, creating all five tables together.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
        sqLiteDatabase.execSQL(SQL_CREATE_VIDEO_INFO);
        sqLiteDatabase.execSQL(CREATE_CHANNEL_TABLE);
        sqLiteDatabase.execSQL(CREATE_GENRE_TABLE);
        sqLiteDatabase.execSQL(CREATE_EPG_TABLE);
    }

    /**
     * Both version numbers are ignored: every version change drops all five tables, including
     * saved settings and resume positions, and recreates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
        sqLiteDatabase.execSQL(SQL_DELETE_VIDEO_INFO);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + GENRE_TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + EPG_TABLE);
        onCreate(sqLiteDatabase);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; delegating here makes a lower version rebuild
     * the empty schema instead of failing to open.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public void closeDB() {
        // getReadableDatabase may open or even create the database just to close it; the next
        // helper call reopens it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    //Video Play Information
    public void deleteVideoInfo()
    {
        // Clears every resume position; saveVideoInfo calls this once the table grows past 500
        // rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("VideoPlayInfo", null, null);
    }

    public void saveVideoInfo(String videoId, int lastSeek)
    {
        // Upsert: looks for an existing row for videoId, then updates it or inserts a new one,
        // stamping LastUpdate with current epoch milliseconds.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM VideoPlayInfo WHERE VideoId = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(videoId)});
        ContentValues values = new ContentValues();
        values.put("VideoId", videoId.toString());
        values.put("LastSeek", lastSeek);
        long epoch = System.currentTimeMillis();
        values.put("LastUpdate", epoch);
        if (c != null && c.getCount() > 0)
            db.update("VideoPlayInfo", values, "VideoId  = ?", new String[]{String.valueOf(videoId)});
        else
            db.insert("VideoPlayInfo", null, values);
        if (c != null)
            c.close();

        // The cap empties the whole table rather than dropping old rows: saving a 501st distinct
        // video brings the count to 501 and wipes all 501, including the position just saved.
        long numRows = DatabaseUtils.queryNumEntries(db, "VideoPlayInfo");
        if (numRows > 500)
            deleteVideoInfo();
    }

    public int getSeek(String videoId)
    {
        // Returns the stored LastSeek, or 0 when no row exists, so callers cannot tell an unplayed
        // video from one saved at position 0.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM VideoPlayInfo WHERE VideoId = ? Limit 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(videoId)});
        int seek = 0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            seek = c.getInt((c.getColumnIndex("LastSeek")));
        }
        if (c != null)
            c.close();
        return seek;
    }

    //Saves User Info
    public void saveUpdateSettings(int userId, SettingsModel settingsModel)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The lookup and the update match on the userId argument while the written UserId comes
        // from settingsModel, so if they differ the update moves the row to the model's id.
        String selectQuery = "SELECT * FROM AppSettings WHERE UserId = " + userId;

        Cursor c = db.rawQuery(selectQuery, null);
        ContentValues values = new ContentValues();
        values.put("UserId", settingsModel.getUserId());
        values.put("UserName", settingsModel.getUserName());
        values.put("Password", settingsModel.getPassword());
        values.put("LastAuth", settingsModel.getLastAuth());
        values.put("DeviceId", settingsModel.getDeviceId());
        values.put("PrefString", settingsModel.getPrefString());
        values.put("NickName", settingsModel.getNickName());
        values.put("GcmId", settingsModel.getGcmId());
        values.put("ApiKey", settingsModel.getApiKey());
        // All nine columns are written on both paths, so a string field that is null on the model
        // becomes NULL in the row.
        if (c != null && c.getCount() > 0)
            db.update("AppSettings", values, "UserId  = ?", new String[] {String.valueOf(userId)});
        else
            db.insert("AppSettings", null, values);
        if (c != null)
            c.close();
    }

    public void deleteSettings()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // After this getSettings returns its empty-table defaults.
        db.delete("AppSettings", null, null);
    }

    public SettingsModel getSettings () {
        SQLiteDatabase db = this.getReadableDatabase();
        // No ORDER BY, so with several rows the query does not decide which one is read; an empty
        // table yields a new model with UserId 0 and LastAuth 0 set explicitly, never null.
        String selectQuery = "SELECT * FROM AppSettings Limit 1";

        Cursor c = db.rawQuery(selectQuery, null);
        SettingsModel settingsModel = new SettingsModel();

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            settingsModel.setUserId(c.getInt((c.getColumnIndex("UserId"))));
            settingsModel.setUserName(c.getString((c.getColumnIndex("UserName"))));
            settingsModel.setPassword(c.getString((c.getColumnIndex("Password"))));
            settingsModel.setGcmId(c.getString((c.getColumnIndex("GcmId"))));
            settingsModel.setLastAuth(c.getLong((c.getColumnIndex("LastAuth"))));
            settingsModel.setDeviceId(c.getString((c.getColumnIndex("DeviceId"))));
            settingsModel.setPrefString(c.getString((c.getColumnIndex("PrefString"))));
            settingsModel.setNickName(c.getString((c.getColumnIndex("NickName"))));
            settingsModel.setApiKey(c.getString((c.getColumnIndex("ApiKey"))));
        }
        else {
            settingsModel.setUserId(0);
            settingsModel.setLastAuth(0);
        }
        if (c != null)
            c.close();

        return  settingsModel;
    }

    public void deleteChannels()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // id > 0 matches every row, since AUTOINCREMENT ids start at 1; VACUUM then shrinks the
        // file and cannot run inside an open transaction, which is why insertChannels calls this
        // before beginTransaction.
        db.delete(CHANNEL_TABLE, id + " > ?", new String[]{"0"});
        db.execSQL("VACUUM");
    }

    public void insertChannels(List < ValueObjectBase > tvList)
    {
        // Old rows go first, then every item is inserted in one transaction, so the new rows are
        // committed together and an exception inside the loop rolls the inserts back.
        deleteChannels();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused for every row; each iteration overwrites all fourteen
            // keys, so no value leaks from the previous item.
            ContentValues values = new ContentValues();
            for (ValueObjectBase v : tvList) {
                values.put(label, v.getLabel());
                values.put(number, v.getChannelNo());
                values.put(description, v.getMessage());
                // locked is always 0 and is_allowed always 1 on insert, and no method here changes
                // them later.
                values.put(locked, 0);
                values.put(favorite, v.getFavorite());
                values.put(is_subscribed, v.geIstSubscribed());
                // list_id is the key getAllChannels groups by and setFavorite updates by; genre_id
                // holds the category id that getChannelsByGenre filters on.
                values.put(list_id, v.getID());
                values.put(genre_id, v.getCategoryId());
                values.put(is_allowed, 1);
                values.put(thumbnail, v.getThumbnail());
                values.put(url, v.getPlayURL());
                values.put(backup_url, v.getBackupURL());
                values.put(meta_data, v.getMetaData());
                // created_at is local-time text in yyyy-MM-dd HH:mm:ss, formatted separately for
                // each row.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String current_timestamp = timestampFormat.format(new Date());
                values.put(created_at, current_timestamp);
                db.insert(CHANNEL_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public  ArrayList < ValueObjectBase > getAllChannels(String orderBy, String filterText) {
        ArrayList < ValueObjectBase > tvList = new ArrayList < ValueObjectBase > ();
        // orderBy is pasted in unquoted, so it must be a valid ORDER BY expression such as
        // "number"; filterText is bound as a LIKE pattern, so callers supply wildcards, e.g. "%"
        // lists everything and "%news%" matches labels containing news. GROUP BY list_id collapses
        // rows sharing a list_id into one.
        String selectQuery =  "SELECT list_id, label, description,thumbnail,number, " +
                "url, backup_url, favorite, is_subscribed, meta_data " +
                " FROM channels where label like ? group by list_id " +
                " ORDER BY " + orderBy;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{filterText});

        // Indexes follow the SELECT list, 0 list_id through 9 meta_data; favorite and
        // is_subscribed become true only when the stored value is exactly 1, and className, flag
        // and jsonObj are constants.
        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            // A JSONException drops only that row; the loop goes on with the next one.
            try {
                boolean isFavorite = c.getInt(7) == 1 ? true : false;
                boolean ist_subscribed = c.getInt(8) == 1 ? true : false;
                obj.put("title", c.getString(1));
                obj.put("description", c.getString(2));
                obj.put("thumbnail", c.getString(3));
                obj.put("className", "com.lorlerix.iptv.VideoPlayer");
                obj.put("id", c.getString(0));
                obj.put("channelNumber", c.getInt(4));
                obj.put("jsonObj", "{}");
                obj.put("flag", "tvleaf");
                obj.put("securePlayUrl", c.getString(5));
                obj.put("failoverPlayUrl", c.getString(6));
                obj.put("metaData", c.getString(9));
                obj.put("isFavourite", isFavorite);
                obj.put("subscribed", ist_subscribed);
                tvList.add(new ValueObjectBase(obj));
            } catch (JSONException ex) {
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public  ArrayList < ValueObjectBase > getFavoriteChannels(String orderBy, String filterText) {
        ArrayList < ValueObjectBase > tvList = new ArrayList < ValueObjectBase > ();
        // Same query and mapping as getAllChannels, limited to rows with favorite=1, with the same
        // rules for orderBy and filterText.
        String selectQuery =  "SELECT list_id, label, description,thumbnail,number, " +
                "url, backup_url, favorite, is_subscribed, meta_data " +
                " FROM channels where favorite=1 and label like ? group by list_id " +
                " ORDER BY " + orderBy;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{filterText});

        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                boolean isFavorite = c.getInt(7) == 1 ? true : false;
                boolean ist_subscribed = c.getInt(8) == 1 ? true : false;
                obj.put("title", c.getString(1));
                obj.put("description", c.getString(2));
                obj.put("thumbnail", c.getString(3));
                obj.put("className", "com.lorlerix.iptv.VideoPlayer");
                obj.put("id", c.getString(0));
                obj.put("channelNumber", c.getInt(4));
                obj.put("flag", "tvleaf");
                obj.put("jsonObj", "{}");
                obj.put("securePlayUrl", c.getString(5));
                obj.put("failoverPlayUrl", c.getString(6));
                obj.put("isFavourite", isFavorite);
                obj.put("subscribed", ist_subscribed);
                obj.put("metaData", c.getString(9));
                tvList.add(new ValueObjectBase(obj));
            } catch (JSONException ex) {
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public  ArrayList < ValueObjectBase > getChannelsByGenre(String genreId, String orderBy, String filterText) {
        ArrayList < ValueObjectBase > tvList = new ArrayList < ValueObjectBase > ();

        // genreId is bound as text, but the INTEGER affinity of genre_id makes SQLite compare it
        // numerically, so "5" matches 5; without GROUP BY every row with the same list_id is
        // returned.
        String selectQuery = "SELECT  * FROM " + CHANNEL_TABLE + " where "+ genre_id +"=? and " + label + " like ? " +
                " ORDER BY " + orderBy;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{genreId, filterText});

        // Reads SELECT * by position: 1 list_id as id, 3 label, 4 description, 6 favorite, 7
        // number, 8 thumbnail, 9 url, 11 backup_url, 13 is_subscribed, 14 meta_data.
        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                boolean isFavorite = c.getInt(6) == 1 ? true : false;
                boolean ist_subscribed = c.getInt(13) == 1 ? true : false;
                obj.put("title", c.getString(3));
                obj.put("description", c.getString(4));
                obj.put("thumbnail", c.getString(8));
                obj.put("className", "com.lorlerix.iptv.VideoPlayer");
                obj.put("id", c.getString(1));
                obj.put("channelNumber", c.getInt(7));
                obj.put("isFavourite", isFavorite);
                obj.put("flag", "tvleaf");
                obj.put("jsonObj", "{}");
                obj.put("securePlayUrl", c.getString(9));
                obj.put("failoverPlayUrl", c.getString(11));
                obj.put("subscribed", ist_subscribed);
                obj.put("metaData", c.getString(14));
                tvList.add(new ValueObjectBase(obj));
            } catch (JSONException ex) {
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public void deleteGenre()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same delete-all-then-VACUUM step as deleteChannels, so it must also run outside a
        // transaction.
        db.delete(GENRE_TABLE, id + " > ?", new String[]{"0"});
        db.execSQL("VACUUM");
    }

    public void insertGenre(List < ValueObjectBase > gList)
    {
        // Replaces the genre cache the same way insertChannels replaces channels: delete and
        // VACUUM, then all inserts in one transaction.
        deleteGenre();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (ValueObjectBase v : gList) {
                values.put(label, v.getLabel());
                // display_order takes getChannelNo and parent_id takes getCategoryId; getGenreList
                // orders by the first and filters by the second, and parent_id 0 with flag
                // 'MenuItem' marks the rows getParentGenreList returns.
                values.put(display_order, v.getChannelNo());
                values.put(description, v.getMessage());
                values.put(list_id, v.getID());
                values.put(parent_id, v.getCategoryId());
                values.put(thumbnail, v.getThumbnail());
                values.put(is_subscribed, v.geIstSubscribed());
                values.put(flag, v.getFlag());
                values.put(meta_data, v.getMetaData());
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String current_timestamp = timestampFormat.format(new Date());
                values.put(created_at, current_timestamp);
                db.insert(GENRE_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public  ArrayList < ValueObjectBase > getGenreList(String filter) {
        ArrayList < ValueObjectBase > tvList = new ArrayList < ValueObjectBase > ();
        // filter is the parent_id to match, bound as text and compared numerically; children come
        // back sorted by display_order.
        String selectQuery = "SELECT  * FROM " + GENRE_TABLE + " where " + parent_id + "=? " +
                " ORDER BY " + display_order;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{filter});

        // Positions used: 1 label, 2 description, 3 list_id as id, 5 parent_id as categoryId, 6
        // thumbnail, 7 flag, 9 is_subscribed, 10 meta_data.
        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                boolean ist_subscribed = c.getInt(9) == 1 ? true : false;
                obj.put("title", c.getString(1));
                obj.put("description", c.getString(2));
                obj.put("thumbnail", c.getString(6));
                obj.put("className", "com.lorlerix.iptv.VideoPlayer");
                obj.put("id", c.getString(3));
                obj.put("categoryId", c.getInt(5));
                obj.put("flag", c.getString(7));
                obj.put("subscribed", ist_subscribed);
                obj.put("jsonObj", "{}");
                obj.put("metaData", c.getString(10));
                tvList.add(new ValueObjectBase(obj));
            } catch (JSONException ex) {
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public  ArrayList < ValueObjectBase > getParentGenreList() {
        ArrayList < ValueObjectBase > tvList = new ArrayList < ValueObjectBase > ();
        // Top-level entries need parent_id 0 and flag exactly 'MenuItem', since = on text is
        // case-sensitive; the row mapping matches getGenreList.
        String selectQuery = "SELECT  * FROM " + GENRE_TABLE + " where " + parent_id + "=0 and flag='MenuItem' " +
                " ORDER BY " + display_order;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                boolean ist_subscribed = c.getInt(9) == 1 ? true : false;
                obj.put("title", c.getString(1));
                obj.put("description", c.getString(2));
                obj.put("thumbnail", c.getString(6));
                obj.put("className", "com.lorlerix.iptv.VideoPlayer");
                obj.put("id", c.getString(3));
                obj.put("categoryId", c.getInt(5));
                obj.put("flag", c.getString(7));
                obj.put("subscribed", ist_subscribed);
                obj.put("jsonObj", "{}");
                obj.put("metaData", c.getString(10));
                tvList.add(new ValueObjectBase(obj));
            } catch (JSONException ex) {

            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public void deleteEPG(int _channelId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only this channel's EPG rows; the VACUUM needs no open transaction, so insertEPG
        // calls this before beginning its own.
        db.delete(EPG_TABLE, channel_id + " = ?", new String[]{_channelId + ""});
        db.execSQL("VACUUM");
    }

    public void insertEPG(JSONArray epgArray, int _channelId)
    {
        deleteEPG(_channelId);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // A null array still deletes the channel's rows and commits an empty transaction,
            // leaving that channel with no EPG.
            if(epgArray!=null) {
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int j = 0; j < epgArray.length(); j++) {
                    try {
                        JSONObject epg = epgArray.getJSONObject(j);
                        // Replacing 'T' with a space makes the value fit the formatter's pattern;
                        // epg_date stores this EndTime, not a start time.
                        String strDate = epg.getString("EndTime");
                        // entries whose end time does not parse are skipped
                        timestampFormat.parse(strDate.replace("T", " "));
                        values.put(label, epg.getString("Title"));
                        values.put(list_id, epg.getString("Id"));
                        values.put(channel_id, _channelId);
                        values.put(epg_date, strDate.replace("T", " "));
                        db.insert(EPG_TABLE, null, values);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public ArrayList < String > getEPG(int _channelId) {
        // Cutoff in epoch seconds is now minus 18000; with now at 100000 seconds it is 82000, and
        // only rows whose epg_date converts through strftime('%s') to a value above the quoted
        // cutoff are kept.
        long dt = (System.currentTimeMillis()/1000)-18000;
        ArrayList < String > tvList = new ArrayList < String > ();
        // strftime reads epg_date as UTC; ordering by id gives insertion order, which follows the
        // source array, and at most ten titles return.
        String selectQuery = "SELECT " +
                " *, strftime('%s',epg_date) as t " +
                " FROM " + EPG_TABLE + " where " + channel_id + " = ?" +
                " and strftime('%s',epg_date) > '"+dt+"' " +
                " ORDER BY " + id + " LIMIT " + "10";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{_channelId + ""});

        while (c.moveToNext()) {
            // The list receives only label, at index 1.
            tvList.add(c.getString(1));
        }
        if (c != null && !c.isClosed())
            c.close();
        return tvList;
    }

    public String getNowPlaying(int _channelId) {
        String nowPlaying = "";

        long dt = (System.currentTimeMillis()/1000)-18000;
        // Same filter as getEPG but one row: the earliest inserted entry past the cutoff, or ""
        // when there is none; the loop below runs at most once.
        String selectQuery = "SELECT " +
                " *, strftime('%s',epg_date) as t " +
                " FROM " + EPG_TABLE + " where " + channel_id + " = ?" +
                " and strftime('%s',epg_date) > '"+dt+"' " +
                " ORDER BY " + id + " LIMIT " + "1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{_channelId + ""});

        while (c.moveToNext()) {

          nowPlaying = c.getString(1);
        }
        if (c != null && !c.isClosed())
            c.close();
        return nowPlaying;
    }

    public boolean setFavorite(ValueObjectBase _v)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The new value comes from the object, not the row: 1 becomes 0 and anything else, e.g. 0
        // or 2, becomes 1. Every row with that list_id is updated, the passed object is left
        // unchanged, and true is returned whatever rows changed.
        values.put(favorite, _v.getFavorite()==1?0:1);
        db.update(CHANNEL_TABLE, values, list_id + " = ?", new String[]{_v.getID() + ""});
        return true;
    }
}
