/*
 * Caches an on-demand catalog in SQLite: a row per source with its movie and series counts,
 * per-source category names, the items themselves, and per-series episodes. Writers replace a
 * whole slice of a source inside one transaction by deleting it, reinserting from an iterator and
 * then rewriting the source's count row. Most readers are a public wrapper that passes a static
 * query method to withRebuild. On an SQLiteException or IllegalStateException, withRebuild deletes
 * the database file and retries once, returning a fallback value if that fails too. Title search
 * builds LIKE filters, and findBestMatch ranks normalized titles in memory.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import static java.util.Objects.requireNonNull;

/** On-demand (movie and series) catalog database. */
public final class VodDatabase extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    /**
     * File name shared by the helper constructor, deleteDatabase and fileSize, so all three act on
     * the same file.
     */
    private static final String NAME = "livetv_vod.db";
    /**
     * Any change to this number runs onUpgrade, which drops every table and discards all cached
     * rows.
     */
    private static final int VERSION = 1;
    public final Context context;

    /**
     * The context is kept so deleteDatabase and fileSize can find the database file later.
     */
    public VodDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * No foreign keys link the tables, so each delete path must clear every related table itself.
     * Item ids are the whole primary key of vod_items, so they must be unique across all sources.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE vod_sources (\n" +
                "                source_id TEXT PRIMARY KEY, updated_ms INTEGER, movie_count INTEGER, series_count INTEGER)");
        db.execSQL("CREATE TABLE vod_categories (\n" +
                "                source_id TEXT, kind TEXT, name TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE vod_items (\n" +
                "                id TEXT PRIMARY KEY, source_id TEXT, kind TEXT, title TEXT, category TEXT,\n" +
                "                poster TEXT, year INTEGER, rating TEXT, duration_ms INTEGER, plot TEXT, genre TEXT,\n" +
                "                stream_url TEXT, series_id TEXT, headers TEXT, ordinal INTEGER)");
        // These indexes cover the column combinations that buildFilter, the ordinal column and the
        // case-insensitive title ordering use.
        db.execSQL("CREATE INDEX vod_items_source_kind ON vod_items(source_id, kind)");
        db.execSQL("CREATE INDEX vod_items_source_kind_category ON vod_items(source_id, kind, category)");
        db.execSQL("CREATE INDEX vod_items_source_ordinal ON vod_items(source_id, ordinal)");
        db.execSQL("CREATE INDEX vod_items_kind_title ON vod_items(kind, title COLLATE NOCASE)");
        // Episodes are keyed by their own id and grouped by series_id, which may carry a "source:"
        // prefix that loadEpisodePair strips before it looks up the parent.
        db.execSQL("CREATE TABLE vod_episodes (\n" +
                "                id TEXT PRIMARY KEY, series_id TEXT, source_id TEXT, title TEXT, season INTEGER,\n" +
                "                number INTEGER, duration_ms INTEGER, plot TEXT, poster TEXT, stream_url TEXT,\n" +
                "                headers TEXT, fetched_ms INTEGER)");
        db.execSQL("CREATE INDEX vod_episodes_series ON vod_episodes(series_id)");
    }

    /**
     * No migration is attempted: every version change drops the four tables and recreates them
     * empty through onCreate.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS vod_sources");
        db.execSQL("DROP TABLE IF EXISTS vod_categories");
        db.execSQL("DROP TABLE IF EXISTS vod_items");
        db.execSQL("DROP TABLE IF EXISTS vod_episodes");
        onCreate(db);
    }

    /**
     * Falls back to an empty list when the query still fails after a rebuild.
     */
    public List<String> listSourceIdsSafe() { return withRebuild(java.util.Collections.<String>emptyList(), () -> listSourceIds(this)); }

    /**
     * There is no ORDER BY, so ids come back in whatever order SQLite scans vod_sources.
     */
    @NonNull public static List<String> listSourceIds(VodDatabase $this) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT source_id FROM vod_sources", null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /**
     * A failure that survives the rebuild reports zero movies and zero series.
     */
    public SourceCounts loadCountsSafe() { return withRebuild(new SourceCounts(0, 0), () -> loadCounts(this)); }

    /**
     * SUM over no rows yields NULL, so COALESCE turns an empty vod_sources table into (0, 0)
     * rather than a null column.
     */
    @NonNull public static SourceCounts loadCounts(VodDatabase $this) {
        try (Cursor c = $this.getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(movie_count),0), COALESCE(SUM(series_count),0) FROM vod_sources", null)) {
            return c.moveToFirst() ? new SourceCounts(c.getInt(0), c.getInt(1)) : new SourceCounts(0, 0);
        }
    }

    /**
     * Atomically refresh one source's movie and/or series catalog. Passing null for a slice keeps
     * the currently-archived rows for that slice and its previous count.
     */
    public SourceCounts replaceSource(String sourceId, List<String> movieCategories, List<String> seriesCategories,
                                      Iterator<VodItem> movies, Iterator<VodItem> series) {
        // Both category lists are required even when their slice is skipped, but a list is only
        // written when its iterator is non-null.
        requireNonNull(sourceId); requireNonNull(movieCategories); requireNonNull(seriesCategories);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Previous counts carry over for a skipped slice. For example, with stored counts (10,
            // 4), seven new movies and series null, the call returns (7, 4) and stores (7, 4).
            SourceCounts previous = readSourceCounts(db, sourceId);
            if (previous == null) previous = new SourceCounts(0, 0);
            int movieCount = previous.movieCount(), seriesCount = previous.seriesCount();
            // Items and categories of this kind are deleted before the insert, so ordinals restart
            // at 0 and no stale rows of that kind survive.
            if (movies != null) {
                db.delete("vod_items", "source_id = ? AND kind = ?", new String[]{sourceId, VodKind.MOVIE.name()});
                db.delete("vod_categories", "source_id = ? AND kind = ?", new String[]{sourceId, VodKind.MOVIE.name()});
                insertCategories(db, sourceId, VodKind.MOVIE, movieCategories);
                movieCount = insertItems(db, sourceId, VodKind.MOVIE, movies);
            }
            if (series != null) {
                db.delete("vod_items", "source_id = ? AND kind = ?", new String[]{sourceId, VodKind.SERIES.name()});
                db.delete("vod_categories", "source_id = ? AND kind = ?", new String[]{sourceId, VodKind.SERIES.name()});
                insertCategories(db, sourceId, VodKind.SERIES, seriesCategories);
                seriesCount = insertItems(db, sourceId, VodKind.SERIES, series);
            }
            // When both iterators are null nothing is written, no source row is created, and the
            // previous counts (or 0, 0) are returned.
            if (movies != null || series != null) upsertSource(db, sourceId, movieCount, seriesCount);
            // If an iterator or insert throws first, endTransaction rolls back, and the deletes
            // are undone with it, so the old slice stays intact.
            db.setTransactionSuccessful();
            return new SourceCounts(movieCount, seriesCount);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces all items of a source from the iterator. Categories are collected from the items
     * while they are inserted and stored as movie categories in order of first appearance.
     */
    public int replaceSourceItems(String sourceId, Iterator<VodItem> items) {
        requireNonNull(sourceId); requireNonNull(items);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // Every row of the source is cleared whatever its kind, but episodes are left in
            // place.
            db.delete("vod_items", "source_id = ?", new String[]{sourceId});
            db.delete("vod_categories", "source_id = ?", new String[]{sourceId});
            SQLiteStatement item = db.compileStatement("INSERT OR REPLACE INTO vod_items (id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers, ordinal) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // The set only removes duplicate category names; their order comes from the position
            // written with each insert.
            java.util.Set<String> categories = new java.util.HashSet<>(); int out = 0;
            while (items.hasNext()) {
                VodItem i = items.next(); bindItem(item, i, sourceId, out); item.executeInsert();
                // Position is the set size after a successful add, so first appearances number 0,
                // 1, 2 and so on. Categories A, B, A, C get positions 0, 1, 2, and null or blank
                // categories are skipped.
                String c = i.category(); if (c != null && !StringsKt.isBlank(c) && categories.add(c)) insertCategory(db, sourceId, VodKind.MOVIE, c, categories.size() - 1);
                out++;
            }
            item.close();
            // All inserted items are counted as movies and the series count is set to 0, even for
            // items whose own kind is SERIES.
            upsertSource(db, sourceId, out, 0); db.setTransactionSuccessful(); return out;
        } finally { db.endTransaction(); }
    }

    /**
     * Writes directly without withRebuild, so storage errors reach the caller. An empty list just
     * deletes the series' episodes.
     */
    public void replaceEpisodesSafe(String seriesId, String sourceId, List<EpisodeRecord> episodes) {
        requireNonNull(seriesId); requireNonNull(sourceId); requireNonNull(episodes);
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // The delete matches series_id alone, so episodes stored under the same series id by
            // any source are replaced.
            db.delete("vod_episodes", "series_id = ?", new String[]{seriesId});
            SQLiteStatement s = db.compileStatement("INSERT OR REPLACE INTO vod_episodes (id, series_id, source_id, title, season, number, duration_ms, plot, poster, stream_url, headers, fetched_ms) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            for (int i = 0; i < episodes.size(); i++) {
                EpisodeRecord e = episodes.get(i); s.clearBindings();
                s.bindString(1, e.id()); s.bindString(2, seriesId); s.bindString(3, sourceId);
                s.bindString(4, e.title()); s.bindLong(5, e.season()); s.bindLong(6, e.number());
                s.bindLong(7, e.durationMs());
                if (e.plot() != null) s.bindString(8, e.plot()); else s.bindNull(8);
                if (e.poster() != null) s.bindString(9, e.poster()); else s.bindNull(9);
                s.bindString(10, e.streamUrl());
                // An empty header map is stored as NULL, which parseHeaders turns back into an
                // empty map.
                if (e.headers().isEmpty()) s.bindNull(11); else s.bindString(11, encodeHeaders(e.headers()));
                // Every row in one call gets the same fetched_ms, which is what latestFetchedMs
                // reports for the series.
                s.bindLong(12, now); s.executeInsert();
            }
            s.close();
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<EpisodeRecord> listEpisodesSafe(String seriesId) {
        requireNonNull(seriesId); return withRebuild(java.util.Collections.<EpisodeRecord>emptyList(), () -> listEpisodes(this, seriesId));
    }

    /**
     * Episodes come back ordered by season and then by number within the season.
     */
    @NonNull public static List<EpisodeRecord> listEpisodes(VodDatabase $this, String seriesId) {
        List<EpisodeRecord> out = new ArrayList<>();
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT id, title, season, number, duration_ms, plot, poster, stream_url, headers FROM vod_episodes WHERE series_id = ? ORDER BY season, number", new String[]{seriesId})) {
            while (c.moveToNext()) out.add($this.readEpisode(c));
        }
        return out;
    }

    public Long latestFetchedSafe(String seriesId) { requireNonNull(seriesId); return withRebuild(null, () -> latestFetchedMs(this, seriesId)); }

    /**
     * MAX over no matching rows is NULL, so null means no episodes are stored for the series,
     * including after a replace with an empty list.
     */
    @Nullable public static Long latestFetchedMs(VodDatabase $this, String seriesId) {
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT MAX(fetched_ms) FROM vod_episodes WHERE series_id = ?", new String[]{seriesId})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    /** Returns the parent series display record and the episode's own record. */
    @Nullable public Pair<VodItem, EpisodeRecord> loadEpisodePairSafe(String id) {
        requireNonNull(id); return withRebuild(null, () -> loadEpisodePair(this, id));
    }

    @Nullable public static Pair<VodItem, EpisodeRecord> loadEpisodePair(VodDatabase $this, String id) {
        EpisodeRecord e = null; String series = null, source = null;
        // The extra series_id and source_id columns sit at indexes 9 and 10, after the nine
        // columns that readEpisode reads by position.
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT id, title, season, number, duration_ms, plot, poster, stream_url, headers, series_id, source_id FROM vod_episodes WHERE id = ? LIMIT 1", new String[]{id})) {
            if (c.moveToFirst()) { e = $this.readEpisode(c); series = c.getString(9); source = c.getString(10); }
        }
        // A missing episode or a blank source yields null rather than a partial pair.
        if (e == null || source == null || StringsKt.isBlank(source)) return null;
        // With series "src1:123" and source "src1" the key is "123". A series id without that
        // prefix is used unchanged.
        String key = $this.stripPrefix(series, source); if (key == null) return null;
        // The parent must be a SERIES item of the same source whose series_id equals the stripped
        // key; if none exists the whole result is null.
        VodItem parent = firstOrNull($this.queryItemList("SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE source_id = ? AND kind = ? AND series_id = ? LIMIT 1", new String[]{source, VodKind.SERIES.name(), key}));
        return parent == null ? null : TuplesKt.to(parent, e);
    }

    /**
     * The cursor must list id, title, season, number, duration_ms, plot, poster, stream_url and
     * headers in that order. A null id, title or stream_url throws NullPointerException, which
     * withRebuild does not treat as recoverable.
     */
    @NonNull public EpisodeRecord readEpisode(Cursor c) {
        return new EpisodeRecord(requireNonNull(c.getString(0)), requireNonNull(c.getString(1)), c.getInt(2), c.getInt(3), c.getLong(4), c.getString(5), c.getString(6), requireNonNull(c.getString(7)), parseHeaders(c.getString(8)));
    }

    public VodItem findItemSafe(String itemId) { requireNonNull(itemId); return withRebuild(null, () -> findItemById(this, itemId)); }

    @Nullable public static VodItem findItemById(VodDatabase $this, String itemId) {
        return firstOrNull($this.queryItemList("SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE id = ? LIMIT 1", new String[]{itemId}));
    }

    /**
     * The caller's offset and limit are passed to queryItemsBySource in its own parameter order,
     * limit before offset.
     */
    public List<VodItem> listItemsPage(VodKind kind, String sourceId, @Nullable String category,
                                           int offset, int limit, boolean groupSources) {
        requireNonNull(kind); return withRebuild(java.util.Collections.<VodItem>emptyList(), () -> queryItemsBySource(this, kind, sourceId, category, groupSources, limit, offset));
    }

    /**
     * With groupSources, titles that differ only in case collapse to one row per lower(title).
     * SQLite returns the columns of one row from each group.
     */
    @NonNull public static List<VodItem> queryItemsBySource(VodDatabase $this, VodKind kind, String sourceId, @Nullable String category, boolean groupSources, int limit, int offset) {
        Pair<String, String[]> filter = $this.buildFilter(kind, sourceId, category);
        String where = filter.component1();
        String[] args = filter.component2();
        String sql = groupSources
            ? "SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE " + where + " GROUP BY lower(title) ORDER BY lower(title) LIMIT ? OFFSET ?"
            : "SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE " + where + " ORDER BY title COLLATE NOCASE LIMIT ? OFFSET ?";
        // Limit and offset are appended after the filter values to match the trailing
        // placeholders. A limit of 0 becomes 1 and an offset of -5 becomes 0.
        return $this.queryItemList(sql, ArraysKt.plus(args, new String[]{String.valueOf(RangesKt.coerceAtLeast(limit, 1)), String.valueOf(RangesKt.coerceAtLeast(offset, 0))}));
    }

    public int countItemsSafe(VodKind kind, String sourceId, @Nullable String category, boolean groupSources) {
        return withRebuild(0, () -> countItems(this, kind, sourceId, category, groupSources));
    }

    public static int countItems(VodDatabase $this, VodKind kind, String sourceId, @Nullable String category, boolean groupSources) {
        Pair<String, String[]> filter = $this.buildFilter(kind, sourceId, category);
        // COUNT(DISTINCT lower(title)) equals the number of GROUP BY lower(title) groups, so the
        // total agrees with the grouped page query.
        String count = groupSources ? "COUNT(DISTINCT lower(title))" : "COUNT(*)";
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT " + count + " FROM vod_items WHERE " + filter.component1(), filter.component2())) { return c.moveToFirst() ? c.getInt(0) : 0; }
    }

    /**
     * Kind is always the first condition, and a null source or category drops that condition.
     * (MOVIE, "s1", null) yields "kind = ? AND source_id = ?" with ["MOVIE", "s1"]. Values are
     * only ever bound, never spliced into the SQL.
     */
    @NonNull public Pair<String, String[]> buildFilter(VodKind kind, String sourceId, @Nullable String category) {
        List<String> args = new ArrayList<>();
        args.add(kind.name());
        StringBuilder where = new StringBuilder("kind = ?");
        if (sourceId != null) { where.append(" AND source_id = ?"); args.add(sourceId); }
        if (category != null) { where.append(" AND category = ?"); args.add(category); }
        return TuplesKt.to(where.toString(), args.toArray(new String[0]));
    }

    public List<String> listCategoriesSafe(String sourceId, VodKind kind) {
        requireNonNull(kind); return withRebuild(java.util.Collections.<String>emptyList(), () -> listCategories(kind, sourceId, this));
    }

    /**
     * DISTINCT merges equal names across sources, and the result is sorted case-insensitively by
     * name rather than by the stored position.
     */
    @NonNull public static List<String> listCategories(VodKind kind, String sourceId, VodDatabase $this) {
        List<String> args = new ArrayList<>();
        args.add(kind.name());
        StringBuilder sql = new StringBuilder("SELECT DISTINCT name FROM vod_categories WHERE kind = ?");
        if (sourceId != null) {
            sql.append(" AND source_id = ?");
            args.add(sourceId);
        }
        sql.append(" ORDER BY name COLLATE NOCASE");
        List<String> names = new ArrayList<>();
        try (Cursor c = $this.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    public List<VodItem> searchItemsSafe(VodKind kind, @Nullable String category, String query,
                                             int offset, int limit, boolean groupSources) {
        requireNonNull(kind); requireNonNull(query);
        return withRebuild(java.util.Collections.<VodItem>emptyList(), () -> searchItems(query, this, kind, category, groupSources, limit, offset));
    }

    @NonNull public static List<VodItem> searchItems(String query, VodDatabase $this, VodKind kind, @Nullable String category,
                                                         boolean groupSources, int limit, int offset) {
        // A blank query returns an empty list before the database is touched, so it can never
        // trigger a rebuild.
        if (StringsKt.isBlank(query)) return java.util.Collections.emptyList();
        // Search has no source parameter, so it always spans every source of the given kind.
        Pair<String, String[]> filter = $this.buildQueryFilter(kind, category, query);
        String where = filter.component1();
        String[] args = filter.component2();
        String sql = groupSources
            ? "SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE " + where + " GROUP BY lower(title) ORDER BY lower(title) LIMIT ? OFFSET ?"
            : "SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE " + where + " ORDER BY title COLLATE NOCASE LIMIT ? OFFSET ?";
        return $this.queryItemList(sql, ArraysKt.plus(args, new String[]{String.valueOf(RangesKt.coerceAtLeast(limit, 1)), String.valueOf(RangesKt.coerceAtLeast(offset, 0))}));
    }

    /** True when the normalized query and title are equal, or one starts with or contains the other. */
    public static boolean matchesQuery(String normalizedQuery, Pair<VodItem, String> candidate) {
        String title = candidate.component2();
        // Containment in either direction already covers equality and both prefix cases, so the
        // result is true whenever either string contains the other. An empty title never matches.
        return title.length() > 0 && (Objects.equals(title, normalizedQuery)
            || StringsKt.startsWith(title, normalizedQuery, false)
            || StringsKt.startsWith(normalizedQuery, title, false)
            || StringsKt.contains(title, normalizedQuery, false)
            || StringsKt.contains(normalizedQuery, title, false));
    }

    /** Lower rank = stronger match. */
    public static Comparable<Integer> titleRank(String normalizedQuery, Pair<VodItem, String> candidate) {
        String title = candidate.component2();
        return Objects.equals(title, normalizedQuery) ? 0 : StringsKt.startsWith(title, normalizedQuery, false) ||
            StringsKt.startsWith(normalizedQuery, title, false) ? 1 : 2;
    }

    /** 0 when the candidate's year equals the requested one, otherwise 1. */
    public static Comparable<Integer> yearRank(@Nullable Integer year, Pair<VodItem, String> candidate) {
        VodItem item = candidate.component1();
        return year != null && Objects.equals(item.year(), year) ? 0 : 1;
    }

    /**
     * Normalization runs once per row, so the ranking helpers compare already-normalized titles.
     */
    public static Pair<VodItem, String> withNormalizedTitle(VodDatabase $this, VodItem item) {
        return TuplesKt.to(item, $this.normalizeTitle(item.title()));
    }

    public @Nullable VodItem findItem(VodKind kind, String name, @Nullable Integer year) {
        requireNonNull(kind); requireNonNull(name);
        return withRebuild(null, () -> findBestMatch(this, name, kind, year));
    }

    /** Finds the item whose normalized title best matches the name, preferring the given year on ties. */
    @Nullable public static VodItem findBestMatch(VodDatabase $this, String name, VodKind kind, @Nullable Integer year) {
        String normalized = $this.normalizeTitle(name);
        // A name made only of punctuation normalizes to empty and finds nothing.
        if (normalized.length() == 0) return null;
        // The longest word of at least three characters narrows the LIKE pre-filter.
        String longest = null;
        // normalizeTitle leaves single spaces, so splitting on a space yields clean words. "The
        // Dark Knight 2008" normalizes to "dark knight", and "knight" wins; between equal lengths
        // the earlier word is kept.
        for (String word : StringsKt.split(normalized, new char[]{' '}, false, 0)) {
            if (word.length() >= 3 && (longest == null || longest.length() < word.length())) longest = word;
        }
        // With no word of three or more characters the whole normalized name is the needle. It
        // needs no LIKE escaping because normalization leaves only letters, digits and spaces.
        String needle = longest == null ? normalized : longest;
        Pair<VodItem, String> best = null;
        // The pre-filter matches the raw lowercased title and keeps at most 200 rows, so any match
        // beyond those rows is never ranked.
        for (VodItem row : $this.queryItemList("SELECT id, source_id, kind, title, category, poster, year, rating, duration_ms, plot, genre, stream_url, series_id, headers FROM vod_items WHERE kind = ? AND lower(title) LIKE ? LIMIT 200",
                new String[]{kind.name(), "%" + needle + "%"})) {
            Pair<VodItem, String> candidate = withNormalizedTitle($this, row);
            if (!matchesQuery(normalized, candidate)) continue;
            if (best == null) { best = candidate; continue; }
            // Ranks are compared best-versus-candidate, so a positive result means the candidate
            // is stronger. Best at rank 2 against a candidate at rank 1 gives 1 and swaps. On a
            // full tie the earlier row stays.
            int order = ((Integer) titleRank(normalized, best)).compareTo((Integer) titleRank(normalized, candidate));
            if (order == 0) order = ((Integer) yearRank(year, best)).compareTo((Integer) yearRank(year, candidate));
            if (order > 0) best = candidate;
        }
        return best == null ? null : best.getFirst();
    }

    public int countByQuerySafe(VodKind kind, @Nullable String category, String query, boolean groupSources) {
        requireNonNull(kind); requireNonNull(query);
        return withRebuild(0, () -> countByQuery(this, kind, category, query, groupSources));
    }

    /**
     * Mirrors searchItems: the same filter and the same grouping rule, and a blank query gives 0.
     */
    public static int countByQuery(VodDatabase $this, VodKind kind, @Nullable String category, String query, boolean groupSources) {
        if (StringsKt.isBlank(query)) return 0;
        Pair<String, String[]> filter = $this.buildQueryFilter(kind, category, query);
        String count = groupSources ? "COUNT(DISTINCT lower(title))" : "COUNT(*)";
        try (Cursor c = $this.getReadableDatabase().rawQuery("SELECT " + count + " FROM vod_items WHERE " + filter.component1(), filter.component2())) { return c.moveToFirst() ? c.getInt(0) : 0; }
    }

    /**
     * The query is trimmed and escaped and then wrapped in wildcards. " 50%_off " becomes the
     * pattern "%50\%\_off%", matched with backslash as the ESCAPE character.
     */
    @NonNull public Pair<String, String[]> buildQueryFilter(VodKind kind, @Nullable String category, String query) {
        Pair<String, String[]> base = buildFilter(kind, null, category);
        String pattern = "%" + escapeLike(StringsKt.trim((CharSequence) query).toString()) + "%";
        return TuplesKt.to(base.component1() + " AND title COLLATE NOCASE LIKE ? ESCAPE '\\'",
            ArraysKt.plus(base.component2(), pattern));
    }

    /** Escapes the LIKE wildcards and the escape character itself with a backslash. */
    public String escapeLike(String text) {
        StringBuilder b = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Escaping the backslash too keeps a literal backslash in the query from escaping the
            // character after it.
            if (c == '%' || c == '\\' || c == '_') b.append('\\');
            b.append(c);
        }
        return b.toString();
    }

    /**
     * The source's items, categories, episodes and count row go together in one transaction, so a
     * failure leaves all four tables unchanged.
     */
    public void deleteSource(String sourceId) {
        requireNonNull(sourceId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("vod_items", "source_id = ?", new String[]{sourceId});
            db.delete("vod_categories", "source_id = ?", new String[]{sourceId});
            db.delete("vod_episodes", "source_id = ?", new String[]{sourceId});
            db.delete("vod_sources", "source_id = ?", new String[]{sourceId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * SQLite rejects VACUUM inside a transaction, so this must not run while one is open on this
     * connection.
     */
    public void vacuum() { getWritableDatabase().execSQL("VACUUM"); }

    /**
     * Ratio of free pages to total pages. 250 free out of 1000 gives 0.25, and an empty file or
     * any error gives 0.
     */
    public double freeRatio() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            long pages = pragmaLong(db, "page_count");
            return pages <= 0 ? 0 : (double) pragmaLong(db, "freelist_count") / pages;
        } catch (Throwable e) { return 0; }
    }

    public static long pragmaLong(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("PRAGMA " + name, null)) { return c.moveToFirst() ? c.getLong(0) : 0; }
    }

    /**
     * Closing first releases open handles. The next getReadableDatabase or getWritableDatabase
     * then recreates the file through onCreate.
     */
    public void deleteDatabase() { close(); context.deleteDatabase(NAME); }

    /**
     * A missing file reports length 0, and any exception also yields 0.
     */
    public long fileSize() { try { return context.getDatabasePath(NAME).length(); } catch (Throwable e) { return 0; } }

    /* ---- internals ---- */

    /** Returns the number of inserted rows. */
    public int insertItems(SQLiteDatabase db, String sourceId, VodKind kind, Iterator<VodItem> incoming) {
        SQLiteStatement item = db.compileStatement(
            "INSERT OR REPLACE INTO vod_items (id, source_id, kind, title, category," +
            " poster, year, rating, duration_ms, plot, genre, stream_url, series_id," +
            " headers, ordinal) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int index = 0;
        Iterator<VodItem> it = incoming;
        while (it.hasNext()) {
            bindItem(item, it.next(), sourceId, index);
            item.executeInsert();
            index++;
        }
        item.close();
        return index;
    }

    /**
     * Bindings are cleared so a reused statement carries nothing over from the previous item. The
     * stored kind comes from the item itself, and the column order must match the INSERT lists in
     * insertItems and replaceSourceItems.
     */
    public void bindItem(SQLiteStatement s, VodItem item, String src, int ord) {
        s.clearBindings();
        s.bindString(1, item.id());
        s.bindString(2, src);
        s.bindString(3, item.kind().name());
        s.bindString(4, item.title());
        bindNullableString(s, 5, item.category());
        bindNullableString(s, 6, item.poster());
        if (item.year() != null) s.bindLong(7, item.year());
        else s.bindNull(7);
        bindNullableString(s, 8, item.rating());
        s.bindLong(9, item.durationMs());
        bindNullableString(s, 10, item.plot());
        bindNullableString(s, 11, item.genre());
        bindNullableString(s, 12, item.streamUrl());
        bindNullableString(s, 13, item.seriesId());
        // An empty header map is written as NULL, matching what parseHeaders reads back as empty.
        if (item.headers().isEmpty()) s.bindNull(14); else s.bindString(14, encodeHeaders(item.headers()));
        s.bindLong(15, ord);
    }

    /**
     * Position is the list index, so the caller's category order is preserved.
     */
    public void insertCategories(SQLiteDatabase db, String sid, VodKind kind, List<String> names) {
        SQLiteStatement s = db.compileStatement("INSERT INTO vod_categories (source_id, kind, name, position) VALUES (?,?,?,?)");
        for (int i = 0; i < names.size(); i++) {
            s.clearBindings();
            s.bindString(1, sid); s.bindString(2, kind.name()); s.bindString(3, names.get(i)); s.bindLong(4, i);
            s.executeInsert();
        }
        s.close();
    }

    public void insertCategory(SQLiteDatabase db, String sid, VodKind kind, String name, int position) {
        ContentValues v = new ContentValues();
        v.put("source_id", sid); v.put("kind", kind.name()); v.put("name", name); v.put("position", position);
        db.insertWithOnConflict("vod_categories", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void bindNullableString(SQLiteStatement s, int i, String v) {
        if (v != null) s.bindString(i, v); else s.bindNull(i);
    }

    /**
     * Conflict on the source_id key replaces the whole row, stamping the current time and both
     * counts.
     */
    public void upsertSource(SQLiteDatabase db, String sid, int movies, int series) {
        ContentValues v = new ContentValues();
        v.put("source_id", sid); v.put("updated_ms", System.currentTimeMillis());
        v.put("movie_count", movies); v.put("series_count", series);
        db.insertWithOnConflict("vod_sources", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the source has no row, which lets replaceSource tell a new source from one
     * with zero counts.
     */
    public @Nullable SourceCounts readSourceCounts(SQLiteDatabase db, String sourceId) {
        try (Cursor c = db.rawQuery("SELECT movie_count, series_count FROM vod_sources WHERE source_id = ?", new String[]{sourceId})) {
            return c.moveToFirst() ? new SourceCounts(c.getInt(0), c.getInt(1)) : null;
        }
    }

    /**
     * The SQL must select the fourteen item columns in the order readItem reads them.
     */
    public List<VodItem> queryItemList(String sql, String[] args) {
        List<VodItem> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(readItem(c));
        }
        return out;
    }

    @Nullable private static VodItem firstOrNull(List<VodItem> rows) { return rows.isEmpty() ? null : rows.get(0); }

    /**
     * An unrecognized kind string falls back to MOVIE. A null id, source_id or title throws, and a
     * NULL year becomes a null Integer.
     */
    public VodItem readItem(Cursor c) {
        return new VodItem(
            requireNonNull(c.getString(0)), requireNonNull(c.getString(1)),
            safe(() -> VodKind.valueOf(requireNonNull(c.getString(2)))).orElse(VodKind.MOVIE),
            requireNonNull(c.getString(3)), c.getString(4), c.getString(5),
            c.isNull(6) ? null : Integer.valueOf(c.getInt(6)), c.getString(7), c.getLong(8),
            c.getString(9), c.getString(10), c.getString(11), c.getString(12), parseHeaders(c.getString(13)));
    }

    /**
     * Any Throwable, errors included, is swallowed, and a null result also becomes empty.
     */
    private <T> Optional<T> safe(ExecuteT<T> fn) {
        try { return Optional.ofNullable(fn.execute()); } catch (Throwable e) { return Optional.empty(); }
    }

    /**
     * Entries are written in the map's iteration order, and a JSONException is rethrown unchecked
     * through sneakyThrow.
     */
    public String encodeHeaders(Map<String, String> headers) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : headers.entrySet()) o.put(e.getKey(), e.getValue());
            return o.toString();
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    /**
     * The cast to T is erased, so a checked exception escapes without being declared. The
     * RuntimeException return type lets callers write throw at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Null, blank or malformed JSON all yield an empty map. Non-string values come back as their
     * string form through optString.
     */
    public Map<String, String> parseHeaders(String json) {
        if (json == null || StringsKt.isBlank(json)) return java.util.Collections.emptyMap();
        try {
            JSONObject o = new JSONObject(json);
            Map<String, String> m = new LinkedHashMap<>();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) { String key = keys.next(); m.put(key, o.optString(key)); }
            return m;
        } catch (Throwable e) {
            return java.util.Collections.emptyMap();
        }
    }

    /**
     * ("src1:123", "src1") gives "123"; ("123", "src1") passes through unchanged; "src1:" alone
     * leaves a blank key, which becomes null.
     */
    public String stripPrefix(String series, String source) {
        if (series == null || StringsKt.isBlank(series)) return null;
        String k = StringsKt.removePrefix(series, source + ":");
        return StringsKt.isBlank(k) ? null : k;
    }

    /** Runs the query; on a storage error the database file is deleted and the query retried once,
     * returning the fallback if the retry fails as well. */
    public <T> T withRebuild(T fallback, ExecuteT<T> query) {
        try { return query.execute(); } catch (Exception e) {
            if (!isRecoverable(e)) throw e;
            Log.w("VodDatabase", "On Demand database unreadable, rebuilding", e);
            safe(() -> { deleteDatabase(); return null; });
            return safe(() -> query.execute()).orElse(fallback);
        }
    }

    /**
     * Only these two types trigger the delete-and-retry path; everything else, such as
     * NullPointerException, reaches the caller.
     */
    public boolean isRecoverable(Throwable error) {
        return error instanceof SQLiteException || error instanceof IllegalStateException;
    }

    /**
     * Declares no checked exceptions, so the lambdas passed to withRebuild and safe can only fail
     * with unchecked ones.
     */
    public interface ExecuteT<T> { T execute(); }

    public static final Regex WHITESPACE = new Regex("\\s+");
    /**
     * Only a space followed by a 19xx or 20xx year at the very end matches, so a year in the
     * middle of a title is kept.
     */
    public static final Regex YEAR_SUFFIX = new Regex("\\s(?:19|20)\\d{2}$");

    /**
     * "The Matrix (1999)" becomes "the matrix  1999 " after punctuation turns to spaces, then "the
     * matrix 1999" after collapsing, "the matrix" after the year strip, and "matrix". The year is
     * removed before the leading "the ", and only one leading "the " is removed.
     */
    public String normalizeTitle(String title) {
        String lower = title.toLowerCase(Locale.ROOT);
        StringBuilder letters = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            letters.append(Character.isLetterOrDigit(c) ? c : ' ');
        }
        String clean = letters.toString();
        clean = WHITESPACE.replace(StringsKt.trim((CharSequence) clean).toString(), " ");
        clean = YEAR_SUFFIX.replace(clean, "");
        if (StringsKt.startsWith(clean, "the ", false)) clean = StringsKt.removePrefix(clean, "the ");
        return StringsKt.trim((CharSequence) clean).toString();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) { this(); }
        public Companion() {}
    }
}
