/*
 * Keeps the addon list in two places: a JSON array string in SharedPreferences and a
 * MutableStateFlow that callers read through the read-only addons flow. The constructor loads the
 * stored list, then ensureCinemeta makes sure the pinned CINEMETA_URL entry exists with a usable
 * manifest. Every list change (add, remove, enable, manifest update, rename) builds a new list
 * from the current flow value and hands it to saveAddons, which writes the JSON and only then
 * publishes the list. The same preferences file also holds per-type discover catalog and genre
 * choices, which migrateDiscoverPrefs rewrites when an addon URL changes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сохраняет список аддонов (урлы + включён/выключен + in-memory/кэш манифеста)
 * в SharedPreferences и отдаёт состояние потоком.
 */
public final class AddonStore {

    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    /**
     * Same key that saveAddons writes with a literal "addons"; changing one without the other
     * makes the saved list unreadable on the next load.
     */
    private static final String KEY_ADDONS = "addons";

    private static final String CINEMETA_URL = "https://v3-cinemeta.strem.io";

    /**
     * Private preferences file (mode 0) shared by the addon list and the discover_catalog_ and
     * discover_genre_ keys.
     */
    public final SharedPreferences prefs;
    /**
     * After construction only saveAddons assigns this, and it does so after handing the same list
     * to prefs.
     */
    public final MutableStateFlow<List<Addon>> _addons;
    public final StateFlow<List<Addon>> addons;
    /** Авто-добавляем Cinemeta при первом запуске. */
    public AddonStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Order matters: prefs must be set before loadAddons reads it, and _addons must exist
        // before ensureCinemeta reads and possibly saves the list.
        this.prefs = context.getSharedPreferences("openstrm_addons", 0);
        this._addons = StateFlowKt.MutableStateFlow(this.loadAddons());
        this.addons = FlowKt.asStateFlow(this._addons);
        // May write prefs during construction, either appending the CINEMETA_URL entry when it is
        // absent or repairing the stored one.
        this.ensureCinemeta();
    }

    /** Добавляет аддон, если аддона с таким урлом ещё нет. */
    public final void addAddon(@NotNull Addon addon) {
        Intrinsics.checkNotNullParameter(addon, "addon");
        // The duplicate check is an exact, case-sensitive URL match, unlike renameAddon, which
        // compares ignoring case; a duplicate returns without any write.
        Iterable current = (Iterable) this._addons.getValue();
        if (!(current instanceof Collection) || !((Collection) current).isEmpty()) {
            for (Object element : current) {
                if (Intrinsics.areEqual(((Addon) element).getUrl(), addon.getUrl())) {
                    return;
                }
            }
        }
        // New addons go to the end; the order of this list is the order saved and published.
        this.saveAddons(CollectionsKt.plus((Collection) this._addons.getValue(), addon));
    }

    public final Addon createCinemetaAddon() {
        // Enabled, pinned, fetchedAt 0, no error.
        return new Addon(CINEMETA_URL, true, true, AddonJsonParser.shared.buildManifest(CINEMETA_URL), 0L, null);
    }

    /** Список добавленных аддонов (урл + enabled + manifest + error). */
    public final StateFlow<List<Addon>> getAddons() {
        return this.addons;
    }

    @Nullable
    public final String getDiscoverCatalog(@NotNull String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // The key is the prefix plus type, e.g. type "movie" reads "discover_catalog_movie"; a
        // missing, empty or whitespace-only value comes back as null.
        String value = this.prefs.getString("discover_catalog_" + type, null);
        return (value == null || StringsKt.isBlank(value)) ? null : value;
    }

    @Nullable
    public final String getDiscoverGenre(@NotNull String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // Same rule for genres: a blank stored value reads as null, matching saveDiscoverGenre,
        // which removes the key for blank input.
        String value = this.prefs.getString("discover_genre_" + type, null);
        return (value == null || StringsKt.isBlank(value)) ? null : value;
    }

    /**
     * Parses the stored JSON leniently, so a bad part is dropped instead of throwing. A missing
     * key or text that is not a JSON array gives an empty list; entries that are not objects or
     * lack a non-blank baseUrl are skipped; a manifest that fails to parse leaves that addon with
     * a null manifest.
     */
    public final List loadAddons() {
        String json = this.prefs.getString(KEY_ADDONS, null);
        if (json == null) {
            return CollectionsKt.emptyList();
        }

        Object parsed;
        try {
            parsed = new JSONArray(json);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }

        // A Result.Failure marks a parse error; it ends as null here, and so does the whole list.
        JSONArray arr = (JSONArray) (parsed instanceof Result.Failure ? null : parsed);
        if (arr == null) {
            return CollectionsKt.emptyList();
        }

        List result = new ArrayList(arr.length());
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            Object item = arr.opt(i);
            JSONObject o;
            if (item instanceof JSONObject) {
                o = (JSONObject) item;
            } else {
                o = null;
            }

            if (o != null) {
                String baseUrl = o.optString("baseUrl");
                // optString returns an empty string for a missing field, so a missing baseUrl is
                // also blank and the entry is dropped.
                if (StringsKt.isBlank(baseUrl)) {
                    baseUrl = null;
                }
                if (baseUrl != null) {
                    boolean pinned = o.optBoolean("pinned", false);
                    Object rawManifest = o.opt("manifest");
                    JSONObject manifestJson;
                    if (rawManifest instanceof JSONObject) {
                        manifestJson = (JSONObject) rawManifest;
                    } else {
                        manifestJson = null;
                    }

                    AddonManifest manifest;
                    if (manifestJson != null) {
                        Object parsedManifest;
                        try {
                            // pinned is passed to the manifest parser along with the URL; any
                            // exception it throws is caught and only the manifest is lost.
                            parsedManifest = AddonJsonParser.shared.parseManifest(manifestJson, baseUrl, pinned);
                        } catch (Throwable e) {
                            parsedManifest = ResultKt.createFailure(e);
                        }
                        if (parsedManifest instanceof Result.Failure) {
                            parsedManifest = null;
                        }
                        manifest = (AddonManifest) parsedManifest;
                    } else {
                        manifest = null;
                    }

                    // Defaults for absent fields: enabled true, fetchedAt 0, error null; a blank
                    // stored error also becomes null.
                    boolean enabled = o.optBoolean("enabled", true);
                    long fetchedAt = o.optLong("fetchedAt", 0L);
                    String error = o.optString("error");
                    String storedError = !StringsKt.isBlank(error) ? error : null;
                    result.add(new Addon(baseUrl, enabled, pinned, manifest, fetchedAt, storedError));
                }
            }
        }

        return result;
    }
    /** Удаляет аддон по урлу. Pinned-аддоны (Cinemeta) удалять нельзя. */

    public final boolean removeAddon(@NotNull String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Iterator iterator = ((Iterable) this._addons.getValue()).iterator();
        Object firstOrNull = null;
        while (iterator.hasNext()) {
            Addon element = (Addon) iterator.next();
            if (Intrinsics.areEqual(element.getUrl(), baseUrl)) {
                firstOrNull = element;
                break;
            }
        }
        Addon addon = (Addon) firstOrNull;
        if (addon == null) {
            return false;
        } else if (addon.isPinned()) {
            return false;
        } else {
            Iterable addons = (Iterable) this._addons.getValue();
            Collection remaining = new ArrayList();

            for (Object element : addons) {
                Addon it = (Addon) element;
                if (!Intrinsics.areEqual(it.getUrl(), baseUrl)) {
                    remaining.add(element);
                }
            }

            this.saveAddons((List) remaining);
            return true;
        }
    }
    /** Переносит выбранный discover-каталог со старого URL аддона на новый. */

    public final void migrateDiscoverPrefs(@NotNull String oldUrl, @NotNull String newUrl) {
        Intrinsics.checkNotNullParameter(oldUrl, "oldUrl");
        Intrinsics.checkNotNullParameter(newUrl, "newUrl");
        String oldPrefix = "addon:" + oldUrl + "|";
        Iterable entries = (Iterable) this.prefs.getAll().entrySet();
        Collection updates = new ArrayList();

        // Matches are collected first and written through one editor afterwards, so the map being
        // scanned is not edited inside the loop.
        for (Object element : entries) {
            Pair pair = null;
            Map.Entry it = (Map.Entry) element;
            String key = (String) it.getKey();
            Object raw = it.getValue();
            if (StringsKt.startsWith(key, "discover_catalog_", false) && raw instanceof String && StringsKt.startsWith((String) raw, oldPrefix, false)) {
                String newValue = "addon:" + newUrl + "|" + StringsKt.substringAfter((String) raw, oldPrefix, (String) raw);
                pair = TuplesKt.to(key, newValue);
            }

            if (pair != null) {
                updates.add(pair);
            }
        }

        Iterable items = (Iterable) updates;
        // With no matching value, no editor is opened and nothing is written.
        if (!(!((Collection) items).isEmpty())) {
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Pair p = (Pair) iterator.next();
            editor.putString((String) p.component1(), (String) p.component2());
        }

        editor.apply();
    }

    /**
     * Appends a fresh CINEMETA_URL entry when none exists; otherwise it rebuilds the existing
     * entry as pinned, fills in a built manifest if it has none, and decides from the stored
     * catalogs whether its fetchedAt must be reset.
     */
    public final void ensureCinemeta() {
        List current = (List) this._addons.getValue();
        Iterator iterator = current.iterator();
        Object result;
        while (true) {
            if (!iterator.hasNext()) {
                result = null;
                break;
            }

            Object element = iterator.next();
            if (Intrinsics.areEqual(((Addon) element).getUrl(), CINEMETA_URL)) {
                result = element;
                break;
            }
        }

        Addon existing = (Addon) result;
        if (existing == null) {
            // The fresh entry goes to the end of the list, as in addAddon.
            this.saveAddons(CollectionsKt.plus((Collection) current, this.createCinemetaAddon()));
            return;
        }

        AddonManifest m = existing.getManifest();
        boolean hasTop = false;
        if (m != null) {
            List list = m.catalogsFor("movie");
            if (list != null && !list.isEmpty()) {
                for (Object element : list) {
                    CatalogDef it = (CatalogDef) element;
                    // A "top" movie catalog that is present but disabled does not count.
                    if (Intrinsics.areEqual(it.getId(), "top") && it.isEnabled()) {
                        hasTop = true;
                        break;
                    }
                }
            }
        }

        boolean hasYear = false;
        if (m != null) {
            List list = m.catalogsFor("movie");
            if (!list.isEmpty()) {
                boolean movieHasYear = false;
                for (Object element : list) {
                    // The year check needs id "year" in both the movie and the series catalogs;
                    // unlike top, enabled state is not checked.
                    if (Intrinsics.areEqual(((CatalogDef) element).getId(), "year")) {
                        movieHasYear = true;
                        break;
                    }
                }
                if (movieHasYear) {
                    List seriesList = m.catalogsFor("series");
                    if (!seriesList.isEmpty()) {
                        for (Object element : seriesList) {
                            if (Intrinsics.areEqual(((CatalogDef) element).getId(), "year")) {
                                hasYear = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Без каталогов top и year сохранённый манифест помечается к повторной загрузке
        boolean needsReset = m != null && !(hasTop && hasYear);
        // Example: movie catalogs [top enabled, year] with series [year] keep the stored
        // fetchedAt; disabling top, or a series list without year, sets it to 0. A null manifest
        // is never reset: it is replaced by buildManifest and keeps its fetchedAt.
        long fetchedAt = needsReset ? 0L : existing.getFetchedAt();
        // The copy keeps url, enabled and error; only pinned, manifest and fetchedAt are replaced.
        Addon updated = existing.copy(existing.getUrl(), existing.isEnabled(), true, m == null ? AddonJsonParser.shared.buildManifest(CINEMETA_URL) : m, fetchedAt, existing.getError());
        // When the copy equals the stored entry, e.g. on a repeat call after a repair, nothing is
        // written.
        if (!Intrinsics.areEqual(updated, existing)) {
            Collection replaced = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) current, 10));
            for (Object item : current) {
                Addon it = (Addon) item;
                // Every entry with CINEMETA_URL gets the same updated value; other entries keep
                // their place.
                replaced.add(Intrinsics.areEqual(it.getUrl(), CINEMETA_URL) ? updated : it);
            }

            this.saveAddons((List) replaced);
        }
    }


    /**
     * The copy changes only enabled. An unknown URL still rewrites the unchanged list.
     */
    public final void setAddonEnabled(@NotNull String baseUrl, boolean enabled) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Iterable addons = (Iterable) this._addons.getValue();
        Collection updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(addons, 10));

        // Matching is exact and case-sensitive; pinned entries can be disabled too, since pinned
        // is not checked.
        for (Object item : addons) {
            Addon a = (Addon) item;
            updated.add(Intrinsics.areEqual(a.getUrl(), baseUrl) ? a.copy(a.getUrl(), enabled, a.isPinned(), a.getManifest(), a.getFetchedAt(), a.getError()) : a);
        }

        this.saveAddons((List) updated);
    }

    public final void saveDiscoverCatalog(@NotNull String type, @NotNull String catalog) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(catalog, "catalog");
        // Stores the catalog as given, without a blank check; a blank value stays in prefs, but
        // getDiscoverCatalog reads it back as null.
        this.prefs.edit().putString("discover_catalog_" + type, catalog).apply();
    }

    public final void saveDiscoverGenre(@NotNull String type, @Nullable String genre) {
        Intrinsics.checkNotNullParameter(type, "type");
        SharedPreferences.Editor editor = this.prefs.edit();
        // A null or blank genre removes the key instead of storing it, so getDiscoverGenre then
        // returns null.
        if (genre != null && !StringsKt.isBlank(genre)) {
            editor.putString("discover_genre_" + type, genre);
        } else {
            editor.remove("discover_genre_" + type);
        }

        editor.apply();
    }

    /**
     * A null manifest keeps the previous manifest and fetchedAt, but error is always replaced, so
     * null clears it. The copy keeps url, enabled and pinned.
     */
    public final void updateManifest(@NotNull String baseUrl, @Nullable AddonManifest manifest, long fetchedAt, @Nullable String error) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Iterable addons = (Iterable) this._addons.getValue();

        Collection updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(addons, 10));

        for (Object item : addons) {
            Addon a = (Addon) item;
            Addon copy;
            if (Intrinsics.areEqual(a.getUrl(), baseUrl)) {
                // Example: updateManifest(url, null, 500, "timeout") keeps the old manifest and
                // fetchedAt and only records the error; passing a manifest instead stores it with
                // fetchedAt 500.
                AddonManifest newManifest = manifest == null ? a.getManifest() : manifest;
                long newFetchedAt = manifest != null ? fetchedAt : a.getFetchedAt();

                copy = a.copy(a.getUrl(), a.isEnabled(), a.isPinned(), newManifest, newFetchedAt, error);
            } else {
                copy = a;
            }

            updated.add(copy);
        }

        this.saveAddons((List) updated);
    }
    /** Переименовывает аддон (меняет URL). Возвращает true при успехе. Pinned-аддоны переименовывать нельзя. */

    public final boolean renameAddon(@NotNull String oldUrl, @NotNull String newUrl, @Nullable AddonManifest manifest, long fetchedAt) {
        Intrinsics.checkNotNullParameter(oldUrl, "oldUrl");
        Intrinsics.checkNotNullParameter(newUrl, "newUrl");
        List current = (List) this._addons.getValue();
        Iterator iterator = current.iterator();
        Object result;
        while (true) {
            if (!iterator.hasNext()) {
                result = null;
                break;
            }

            Object element = iterator.next();
            if (Intrinsics.areEqual(((Addon) element).getUrl(), oldUrl)) {
                result = (Addon) element;
                break;
            }
        }

        // The lookup of oldUrl is exact; an unknown or pinned addon returns false before anything
        // is written.
        Addon old = (Addon) result;
        if (old == null) {
            return false;
        } else if (old.isPinned()) {
            return false;
        } else {
            // Новый URL не должен совпадать (без учёта регистра) с URL другого аддона
            if (!current.isEmpty()) {
                for (Object element : current) {
                    Addon it = (Addon) element;
                    // it != old compares identity, so renaming to the same URL in another letter
                    // case passes, while any other addon whose URL matches ignoring case blocks
                    // the rename with false and no write.
                    if (it != old && StringsKt.equals(it.getUrl(), newUrl, true)) {
                        return false;
                    }
                }
            }

            Collection updated = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) current, 10));

            // Only the instance found above is replaced, matched by identity, so its position in
            // the list is kept.
            for (Object item : current) {
                Addon a = (Addon) item;
                // Without a manifest, the old manifest, fetchedAt and error are kept. With one,
                // they are replaced and error is cleared. The copy keeps enabled and pinned.
                updated.add(a == old ? a.copy(newUrl, a.isEnabled(), a.isPinned(), manifest == null ? a.getManifest() : manifest, manifest == null ? a.getFetchedAt() : fetchedAt, manifest == null ? a.getError() : null) : a);
            }

            // Discover prefs still pointing at oldUrl are not rewritten here; migrateDiscoverPrefs
            // does that.
            this.saveAddons((List) updated);
            return true;
        }
    }

    /**
     * Serializes each addon to an object with baseUrl, enabled, pinned and fetchedAt, adding
     * manifest and error only when non-null, which is the shape loadAddons reads back. The JSON
     * goes to prefs through apply, which writes to disk asynchronously, and the flow is set
     * afterwards; if building the JSON throws, neither prefs nor the flow changes and the
     * exception is rethrown.
     */
    public final void saveAddons(List list) {
        try {
            JSONArray arr = new JSONArray();
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                Addon a = (Addon) iterator.next();
                JSONObject o = (new JSONObject()).put("baseUrl", a.getUrl()).put("enabled", a.isEnabled()).put("pinned", a.isPinned()).put("fetchedAt", a.getFetchedAt());
                AddonManifest manifest = a.getManifest();
                if (manifest != null) {
                    o.put("manifest", AddonJsonParser.shared.toJson(manifest));
                }

                String error = a.getError();
                if (error != null) {
                    o.put("error", error);
                }

                arr.put(o);
            }

            this.prefs.edit().putString("addons", arr.toString()).apply();
            this._addons.setValue(list);
        } catch (Throwable e) {
            // sneakyThrow never returns; it rethrows the same Throwable without wrapping it, and
            // the throw keyword here only gives the statement a throwing form.
            throw sneakyThrow(e);
        }
    }

    // Пробрасывает проверяемые исключения (JSONException) без объявления в сигнатуре
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs and the original
        // exception propagates with its own type and stack trace.
        throw (T) thrown;
    }

    /**
     * Default-argument form of updateManifest: when bit 8 is set in mask, error becomes null;
     * other bits and marker are ignored.
     */
    public static void updateManifest$default(AddonStore store, String baseUrl, AddonManifest manifest, long fetchedAt, String error, int mask, Object marker) {
        if ((mask & 8) != 0) {
            error = null;
        }

        store.updateManifest(baseUrl, manifest, fetchedAt, error);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
