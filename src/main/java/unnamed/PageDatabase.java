/*
 * Keeps a parsed channel list in SQLite, along with a per-group summary table and a key/value meta
 * table holding the list's fingerprint and embedded EPG URLs. replaceChannels wipes and rewrites
 * channels and groups_index in one transaction, giving each row an ordinal equal to its position
 * in the input list; every ordered read sorts by that ordinal, so stored order follows input
 * order. Channel reads go through queryChannels, which hands each row to readChannel and expects a
 * fixed 14-column select order. Headers, catchup and DRM data are stored as JSON text by the
 * *ToJson helpers and read back by the parse* helpers, which fall back to empty or null on bad
 * text instead of throwing. Meta values are upserted through insertMetaRow, either inside
 * replaceChannels's transaction or on their own through setMeta.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * SQLite store for the parsed channel list, its groups index and a small meta table
 * holding the list's fingerprint and the embedded EPG URLs.
 *
 * All public methods are blocking. The JSON column values are built - and read -
 * with `org.json`.
 */
public final class PageDatabase extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion();

    public static final int limit = 8;

    public final Context context;

    /**
     * Schema version 1 under a fixed file name. Write-ahead logging lets readers keep querying the
     * previous list while replaceChannels holds its write transaction.
     */
    public PageDatabase(Context context) {
        super(context, "livetv_channels.db", null, 1);
        this.context = context;
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column is the primary key, so one row exists per key. The ordinal column holds
        // the row's position in the list passed to replaceChannels, and the ordered queries sort
        // on it.
        db.execSQL(
            "CREATE TABLE channels (\n"
                + "                key TEXT PRIMARY KEY, source_id TEXT, source_name TEXT, name TEXT,\n"
                + "                tvg_id TEXT, tvg_name TEXT, logo TEXT, group_id TEXT, group_title TEXT,\n"
                + "                number INTEGER, url TEXT, headers TEXT, catchup TEXT, drm TEXT, ordinal INTEGER)");
        // The (group_id, ordinal) index serves the group-scoped, ordinal-ordered queries.
        db.execSQL("CREATE INDEX channels_group_ordinal ON channels(group_id, ordinal)");
        db.execSQL("CREATE INDEX channels_source ON channels(source_id)");
        // One row per group, holding the group title, the source of the group's first channel and
        // the group's channel count. Only replaceChannels fills it.
        db.execSQL(
            "CREATE TABLE groups_index (\n"
                + "                group_id TEXT PRIMARY KEY, title TEXT, playlist_id TEXT, playlist_name TEXT, count INTEGER)");
        // Plain key/value store. insertMetaRow replaces a row whose key already exists.
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops and recreates every table.
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS groups_index");
        db.execSQL("DROP TABLE IF EXISTS meta");
        // Rebuilds the schema, including both indexes, on the same database handle.
        onCreate(db);
    }

    /** The fingerprint stored with the channel list, or null. */
    public String getFingerprint() {
        return getMeta("fingerprint");
    }

    /**
     * Replaces the stored channel list and groups index, and records [fingerprint]
     * and the embedded EPG URLs, in one transaction.
     */
    public void replaceChannels(
        String fingerprint,
        List<Channel> channels,
        Map<String, List<String>> embeddedEpgUrls
    ) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // If any step throws before setTransactionSuccessful, endTransaction rolls everything
        // back. This includes a JSONException from a JSON helper. The old channels, groups and
        // fingerprint then stay as they were.
        db.beginTransaction();
        try {
            // Only these two tables are cleared. The meta rows are overwritten further down, so
            // other meta keys written through setMeta survive.
            db.delete("channels", null, null);
            db.delete("groups_index", null, null);

            // Compiled once and reused for every row. Because of OR REPLACE, a repeated key
            // replaces the earlier row, and the ordinal counter still advances. For keys A, B, A,
            // the table ends up with B at ordinal 1 and A at ordinal 2.
            SQLiteStatement insert = db.compileStatement(
                "INSERT OR REPLACE INTO channels (key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm, ordinal) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            );
            try {
                int index = 0;
                for (Channel channel : channels) {
                    // Clears the previous row's bound values before this row's values are bound.
                    insert.clearBindings();
                    insert.bindString(1, channel.getId());
                    insert.bindString(2, channel.getSourceId());
                    insert.bindString(3, channel.getSourceName());
                    insert.bindString(4, channel.getName());
                    // Optional fields are bound as SQL NULL. readChannel passes them back as null
                    // rather than an empty string.
                    String tvgId = channel.getTvgId();
                    if (tvgId != null) {
                        insert.bindString(5, tvgId);
                    } else {
                        insert.bindNull(5);
                    }
                    String tvgName = channel.getTvgName();
                    if (tvgName != null) {
                        insert.bindString(6, tvgName);
                    } else {
                        insert.bindNull(6);
                    }
                    String logo = channel.getLogo();
                    if (logo != null) {
                        insert.bindString(7, logo);
                    } else {
                        insert.bindNull(7);
                    }
                    insert.bindString(8, channel.getGroupId());
                    insert.bindString(9, channel.getGroupTitle());
                    insert.bindLong(10, channel.getNumber());
                    insert.bindString(11, channel.getUrl());
                    // Headers are always stored as a JSON object, which is "{}" when the map is
                    // empty.
                    insert.bindString(12, headersToJson(channel.getHeaders()));
                    // A missing catchup or DRM config becomes a NULL column, and the matching
                    // parse helper turns that back into null.
                    String catchup = catchupToJson(channel.getCatchup());
                    if (catchup != null) {
                        insert.bindString(13, catchup);
                    } else {
                        insert.bindNull(13);
                    }
                    String drm = drmToJson(channel.getDrm());
                    if (drm != null) {
                        insert.bindString(14, drm);
                    } else {
                        insert.bindNull(14);
                    }
                    // Ordinals are zero-based positions in the input list.
                    insert.bindLong(15, index);
                    insert.executeInsert();
                    index++;
                }
            } finally {
                insert.close();
            }

            // Tallies groups in one pass. The first channel seen in a group fixes the group's
            // title and source pair; later channels only raise the count. groupIds keeps
            // first-appearance order, so groups X, Y, X give [X, Y] with counts X=2 and Y=1.
            HashMap<String, Integer> groupCounts = new HashMap<>();
            HashMap<String, String> groupTitles = new HashMap<>();
            HashMap<String, Pair<String, String>> groupPlaylists = new HashMap<>();
            ArrayList<String> groupIds = new ArrayList<>();
            for (Channel channel : channels) {
                Integer count = groupCounts.get(channel.getGroupId());
                if (count == null) {
                    groupIds.add(channel.getGroupId());
                    groupCounts.put(channel.getGroupId(), 1);
                    groupTitles.put(channel.getGroupId(), channel.getGroupTitle());
                    groupPlaylists.put(channel.getGroupId(), new Pair<>(channel.getSourceId(), channel.getSourceName()));
                } else {
                    groupCounts.put(channel.getGroupId(), count + 1);
                }
            }
            // Writes one summary row per group, in the order recorded in groupIds.
            SQLiteStatement groupInsert = db.compileStatement(
                "INSERT OR REPLACE INTO groups_index (group_id, title, playlist_id, playlist_name, count) VALUES (?,?,?,?,?)"
            );
            try {
                for (String id : groupIds) {
                    Pair<String, String> playlist = groupPlaylists.get(id);
                    groupInsert.clearBindings();
                    groupInsert.bindString(1, id);
                    groupInsert.bindString(2, groupTitles.get(id));
                    groupInsert.bindString(3, playlist.getFirst());
                    groupInsert.bindString(4, playlist.getSecond());
                    // Every id in groupIds was put into groupCounts, so unboxing the count cannot
                    // meet null.
                    groupInsert.bindLong(5, groupCounts.get(id));
                    groupInsert.executeInsert();
                }
            } finally {
                groupInsert.close();
            }

            // Written in the same transaction, so the stored fingerprint only changes when the
            // whole list commits.
            insertMetaRow(db, "fingerprint", fingerprint);
            insertMetaRow(db, "embedded_epg_urls", embeddedUrlsToJson(embeddedEpgUrls));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A page of all channels in stored order. */
    public List<Channel> getChannelsPage(int start, int take) {
        // take is raised to at least 1 and start to at least 0. For example, start -5 and take 0
        // run as LIMIT 1 OFFSET 0 and return the first channel.
        return queryChannels(
            "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels "
                + "ORDER BY ordinal LIMIT ? OFFSET ?",
            new String[]{String.valueOf(Math.max(take, 1)), String.valueOf(Math.max(start, 0))}
        );
    }

    /**
     * Up to [limit] channels whose name contains [query] (or whose number equals it),
     * in stored order. A blank query or a non-positive limit yields nothing.
     */
    public List<Channel> searchPage(String query, int limit) {
        // The query is trimmed before the blank check, so a query of only spaces returns the empty
        // list.
        String trimmed = StringsKt.trim((CharSequence) query).toString();
        if (trimmed.length() == 0 || limit <= 0) {
            return CollectionsKt.emptyList();
        }
        // Backslashes are escaped first so the escapes added for % and _ are not doubled. The
        // query 50%_off becomes %50\%\_off%, which matches those characters literally.
        String pattern = "%" + trimmed.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // A numeric query also matches the channel number. The query 7 finds names containing 7
        // and also the channel numbered 7.
        Integer number = StringsKt.toIntOrNull(trimmed);
        // lower() on both sides makes the name match ignore case. SQLite's built-in lower() folds
        // only ASCII letters.
        String whereClause = "lower(name) LIKE lower(?) ESCAPE '\\'"
            + (number == null ? "" : " OR number = ?");

        // The argument array must follow the placeholder order: the pattern, then the number when
        // present, then the limit.
        return queryChannels(
                "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels "
                    + "WHERE " + whereClause + " ORDER BY ordinal LIMIT ?",
                number == null ? new String[]{pattern, String.valueOf(limit)} : new String[]{pattern, number.toString(), String.valueOf(limit)}
            );

    }

    /** The channel with the given key, or null. */
    public Channel findByKey(String key) {
        // key is the primary key, so at most one row can match.
        List<Channel> rows = queryChannels(
                "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels "
                    + "WHERE key = ? LIMIT 1",
                new String[]{key}
            );
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first channel with the given number, or null. */
    public Channel findByNumber(int number) {
        // number is not unique in the schema, so this returns whichever single matching row the
        // query yields.
        List<Channel> rows = queryChannels(
                "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels "
                    + "WHERE number = ? LIMIT 1",
                new String[]{String.valueOf(number)}
            );
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The channels for [keys], in the order of [keys]; keys not stored are skipped. */
    public List<Channel> findByKeys(List<String> keys) {
        if (keys.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        // An IN query does not return rows in the order of the keys, so results are collected by
        // key and reordered in the final loop. A key repeated in the input appears repeatedly in
        // the result: [B, A, B] gives B's channel, A's channel, B's channel.
        HashMap<String, Channel> byKey = new HashMap<>();
        // Chunks of 900 stay below SQLite's default limit of 999 bound arguments.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < chunk.size(); i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                // Adds one ? per key, so the placeholder count equals the chunk size. 2000 keys
                // run as chunks of 900, 900 and 200.
                placeholders.append(keyPlaceholder(chunk.get(i)));
            }
            for (Channel channel : queryChannels(
                    "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels WHERE key IN ("
                        + placeholders + ")",
                    chunk.toArray(new String[0]))) {
                byKey.put(channel.getId(), channel);
            }
        }
        ArrayList<Channel> result = new ArrayList<>();
        for (String key : keys) {
            Channel channel = byKey.get(key);
            if (channel != null) {
                result.add(channel);
            }
        }
        return result;
    }

    /** The stored ordinal of [key], or null when absent. */
    public Integer findOrdinal(String key) {
        // Returns null when no row has the key.
        return queryNullableInt(
            "SELECT ordinal FROM channels WHERE key = ?",
            new String[]{key}
        );
    }

    /** The stored ordinal of [key] when it belongs to [groupId], or null. */
    public Integer findOrdinalInGroup(String groupId, String key) {
        // The argument order, key then groupId, matches the placeholder order in the SQL.
        return queryNullableInt(
            "SELECT ordinal FROM channels WHERE key = ? AND group_id = ?",
            new String[]{key, groupId}
        );
    }

    /** The stored ordinals of [keys]; keys not stored are left out. */
    public Map<String, Integer> ordinalsByKeys(List<String> keys) {
        if (keys.isEmpty()) {
            return MapsKt.emptyMap();
        }

        // A HashMap keeps no order, and repeated input keys collapse into one entry.
        Map<String, Integer> result = new HashMap<>();
        // Chunks of 900 stay below SQLite's default limit of 999 bound arguments.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < chunk.size(); i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                // One ? per key, matching the chunk passed as the argument array.
                placeholders.append(placeholderForKey(chunk.get(i)));
            }
            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT key, ordinal FROM channels WHERE key IN (" + placeholders + ")";

            Cursor c = db.rawQuery(sql, chunk.toArray(new String[0]));

            try {
                while (c.moveToNext()) {
                    String k = c.getString(0);
                    int o = c.getInt(1);
                    result.put(k, o);
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /** Number of channels in [groupId]. */
    public int countInGroup(String groupId) {
        // Counts rows in the group, with 0 for an unknown group.
        return queryInt("SELECT COUNT(*) FROM channels WHERE group_id = ?", new String[]{groupId});
    }

    /** Number of channels in [groupId] whose stored ordinal is below [index]. */
    public int countInGroupBefore(String groupId, int index) {
        // Given a channel's ordinal from findOrdinal, this yields its zero-based position within
        // its group. If the group holds ordinals 3, 7 and 9, an index of 9 gives 2.
        return queryInt(
            "SELECT COUNT(*) FROM channels WHERE group_id = ? AND ordinal < ?",
            new String[]{groupId, String.valueOf(index)}
        );
    }

    /** A page of [groupId]'s channels in stored order. */
    public List<Channel> queryGroupPage(String groupId, int offset, int limit) {
        // Applies the same clamping as getChannelsPage. The group filter with ordinal ordering
        // matches the (group_id, ordinal) index.
        return queryChannels(
            "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, number, url, headers, catchup, drm FROM channels "
                + "WHERE group_id = ? ORDER BY ordinal LIMIT ? OFFSET ?",
            new String[]{
                groupId,
                String.valueOf(Math.max(limit, 1)),
                String.valueOf(Math.max(offset, 0))
            }
        );
    }

    /** The embedded EPG URLs stored with the last channel list. */
    public Map<String, List<String>> getEmbeddedEpgUrls() {
        SQLiteDatabase db = getReadableDatabase();
        String json = null;
        // When no row exists, json stays null and parseEmbeddedUrls returns an empty map.
        Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE key = 'embedded_epg_urls'", null);
        try {
            if (cursor.moveToFirst()) {
                json = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return parseEmbeddedUrls(json);

    }

    /** Size of the database file in bytes, or 0 when it cannot be read. */
    public long getDatabaseSize() {
        try {
            // Measures only the main database file, so the separate write-ahead log file is not
            // included. A missing file gives 0 through File.length.
            return context.getDatabasePath("livetv_channels.db").length();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Reclaims space from deleted rows. */
    public void vacuum() {
        // SQLite refuses VACUUM inside a transaction, so this must run outside replaceChannels.
        getWritableDatabase().execSQL("VACUUM");
    }

    /** Total channels stored. */
    public int countChannels() {
        return queryInt("SELECT COUNT(*) FROM channels", null);
    }

    /**
     * Fraction of database pages on the freelist - wasted space reclaimed by
     * `VACUUM`; 0 when the database is empty or cannot be read.
     */
    public double getFreelistRatio() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            long pages = pragmaLong(db, "page_count");
            // With 200 pages, 50 of them free, the ratio is 0.25. The page_count check avoids
            // dividing by zero.
            return pages <= 0 ? 0.0 : (double) pragmaLong(db, "freelist_count") / pages;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /** Closes the helper and deletes the database file. */
    public void deleteDatabaseFile() {
        // Closes the open connections first, then deletes the file. A later database call on this
        // helper opens a fresh, empty database through onCreate.
        close();
        context.deleteDatabase("livetv_channels.db");
    }

    // ---------- Row mapping ----------

    public List<Channel> queryChannels(String sql, String[] args) {
        // The SQL must select the 14 columns in the order that readChannel reads them.
        ArrayList<Channel> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(readChannel(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Columns that the write path always fills are turned from NULL into "" here. tvg_id, tvg_name
     * and logo stay nullable, and a NULL number reads as 0 through getInt.
     */
    public Channel readChannel(Cursor c) {
        return new Channel(
                !c.isNull(0) ? c.getString(0) : "",
                !c.isNull(1) ? c.getString(1) : "",
                !c.isNull(2) ? c.getString(2) : "",
                !c.isNull(3) ? c.getString(3) : "",
                c.getString(4),
                c.getString(5),
                c.getString(6),
                !c.isNull(7) ? c.getString(7) : "",
                !c.isNull(8) ? c.getString(8) : "",
                c.getInt(9),
                !c.isNull(10) ? c.getString(10) : "",
                parseHeaders(c.getString(11)),
                parseCatchup(c.getString(12)),
                parseDrm(c.getString(13))
            );
    }

    // ---------- Meta + JSON ----------

    public String getMeta(String key) {
        // Returns null when the key has no row.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs as its own statement outside any explicit transaction.
     */
    public void setMeta(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        insertMetaRow(db, key, value);
    }

    /**
     * Takes the database handle as a parameter so replaceChannels can write meta rows inside its
     * own transaction. CONFLICT_REPLACE on the key primary key turns the insert into an upsert.
     */
    public void insertMetaRow(SQLiteDatabase db, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static long pragmaLong(SQLiteDatabase db, String pragma) {
        Cursor c = db.rawQuery("PRAGMA " + pragma, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /**
     * Builds a flat JSON object of header name to value, which parseHeaders reads back.
     */
    public String headersToJson(Map<String, String> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            obj.put(e.getKey(), e.getValue());
        }
        String str = obj.toString();
        return str;
    }

    /**
     * Malformed text leaves obj null, and jsonToMap then returns an empty map, so a bad column
     * never makes a row read throw.
     */
    public Map<String, String> parseHeaders(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return MapsKt.emptyMap();
        }
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (Throwable t) {
            obj = null;
        }
        return jsonToMap(obj);
    }

    /**
     * Stores each key's URL list as a JSON array under that key.
     */
    public String embeddedUrlsToJson(Map<String, List<String>> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            obj.put(e.getKey(), new JSONArray(e.getValue()));
        }
        String str = obj.toString();
        return str;
    }

    /**
     * Any parse failure yields an empty map. Blank URLs are dropped, and a key whose value is not
     * an array maps to an empty list. For example, {"a":["u",""],"b":5} gives a=[u] and b=[].
     */
    public Map<String, List<String>> parseEmbeddedUrls(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return MapsKt.emptyMap();
        }
        try {
            JSONObject obj = new JSONObject(json);
            Map<String, List<String>> result = new LinkedHashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray arr = obj.optJSONArray(key);
                List<String> urls;
                if (arr != null) {
                    urls = new ArrayList<String>();

                    for (int index = 0; index < arr.length(); index++) {
                        String s = arr.optString(index);
                        if (!StringsKt.isBlank(s)) urls.add(s);
                    }

                } else {
                    urls = CollectionsKt.emptyList();
                }
                result.put(key, urls);
            }
            return result;
        } catch (Throwable t) {
            return MapsKt.emptyMap();
        }
    }

    /**
     * Loads every row into memory in stored order.
     */
    public List<Channel> getAllChannels() {
        return queryChannels(
            "SELECT key, source_id, source_name, name, tvg_id, tvg_name, logo, group_id, group_title, "
                + "number, url, headers, catchup, drm FROM channels ORDER BY ordinal",
            null
        );
    }

    /**
     * A missing source is stored as JSON null. Reading it back with optString would give the text
     * "null", so parseCatchup checks isNull first.
     */
    public String catchupToJson(CatchupConfig c) throws JSONException {
        if (c == null) {
            return null;
        }
        String str = (new JSONObject())
            .put("type", c.getType())
            .put("source", c.getSource() == null ? JSONObject.NULL : c.getSource())
            .put("days", c.getDays())
            .toString();
        return str;
    }

    public CatchupConfig parseCatchup(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // A missing type reads as "" and a missing days value reads as 0.
            return new CatchupConfig(obj.optString("type"), obj.isNull("source") ? null : obj.optString("source"), obj.optInt("days"));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null for a missing config, which replaceChannels stores as a NULL column.
     */
    public String drmToJson(DrmConfig d) throws JSONException {

        if (d == null) {
            return null;
        }
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> e : d.getHeaders().entrySet()) {
                headers.put(e.getKey(), e.getValue());
            }

            // Headers are nested as a JSON object. A missing manifestType is stored as JSON null
            // and told apart on read by isNull.
            JSONObject obj = new JSONObject()
                    .put("scheme", d.getScheme())
                    .put("license", d.getLicense())
                    .put("headers", headers)
                    .put("manifestType", d.getManifestType() == null ? JSONObject.NULL : d.getManifestType());
            return obj.toString();
    }

    public DrmConfig parseDrm(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // A missing or non-object headers value gives null from optJSONObject, which jsonToMap
            // turns into an empty map.
            return new DrmConfig(
                    obj.optString("scheme"),
                    obj.optString("license"),
                jsonToMap(obj.optJSONObject("headers")),
                obj.isNull("manifestType") ? null : obj.optString("manifestType")
                    );
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Values are converted through optString, so non-string values become text: {"n":1} gives n
     * mapped to "1". Key order follows the object's key iteration.
     */
    public Map<String, String> jsonToMap(JSONObject obj) {
        if (obj == null) {
            return MapsKt.emptyMap();
        }
        try {
            Map<String, String> result = new LinkedHashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, obj.optString(key));
            }
            return result;
        } catch (Throwable t) {
            return MapsKt.emptyMap();
        }
    }

    /**
     * Returns ? for any key, so key values always travel as bound arguments rather than in the SQL
     * text.
     */
    public static CharSequence keyPlaceholder(String unused) {
        return "?";
    }

    /**
     * Also returns ? for any key, used by ordinalsByKeys.
     */
    public static CharSequence placeholderForKey(String place) {
        return "?";
    }

    /**
     * Returns null only when no row comes back. A NULL value in the first column reads as 0.
     */
    public Integer queryNullableInt(String sql, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? Integer.valueOf(c.getInt(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns 0 when no row comes back. COUNT(*) always yields a row.
     */
    public int queryInt(String sql, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
