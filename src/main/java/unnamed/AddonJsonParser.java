/*
 * Converts addon JSON into model objects and back. parseManifest reads resources and catalogs
 * (each catalog through parseCatalog), parseMetaPage and parseMetaDetails read title listings and
 * full details, and parseStreams hands each entry to parseStream, which runs its url through
 * parseStreamSource to pull out a clear key, an embedded DASH link and h_ request headers. Most
 * string fields treat a blank optString result as absent, either dropping the entry or falling
 * back to another key or a default. buildManifest assembles a fixed built-in manifest from
 * buildCatalog, and toJson writes any manifest back in the catalog and extra shape that
 * parseCatalog reads. The class has no instance fields, so the parse methods can be called in any
 * order.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes addon manifests, catalogs, metas and streams.
 */
public final class AddonJsonParser {
   /**
    * Single stateless instance through which the parsers call one another, e.g. parseMetaPage
    * calls shared.parseMeta for each entry.
    */
   public static final AddonJsonParser shared = new AddonJsonParser();

   /**
    * Every catalog built here supports genre and skip; searchable adds search, and genreRequired
    * makes genre the only required extra. Example: searchable=true, genreRequired=false gives
    * required [] and supported [genre, skip, search].
    */
   public static final CatalogDef buildCatalog(String type, String id, String name, List genres, boolean searchable, boolean genreRequired) {
      return new CatalogDef(type, id, name, genres, genreRequired ? CollectionsKt.listOf("genre") : CollectionsKt.emptyList(),
            searchable ? CollectionsKt.listOf(new String[]{"genre", "skip", "search"}) : CollectionsKt.listOf(new String[]{"genre", "skip"}));
   }

   /**
    * Default-argument bridge: bit 0x10 in mask replaces searchable with false and bit 0x20
    * replaces genreRequired with false, whatever was passed, and marker is ignored. So mask 48
    * (0x30) forces both flags to false.
    */
   public static CatalogDef buildCatalog$default(String type, String id, String name, List genres, boolean searchable, boolean genreRequired, int mask, Object marker) {
      return buildCatalog(type, id, name, genres, (mask & 0x10) != 0 ? false : searchable, (mask & 0x20) != 0 ? false : genreRequired);
   }

   public static final String cleanUrl(String url) {
      String candidate;
      if (!StringsKt.isBlank(url)) {
         candidate = url;
      } else {
         candidate = null;
      }

      if (candidate != null) {
         // Undo escaped slashes as they appear in JSON text
         String unescaped = StringsKt.replace(candidate, "\\/", "/", false);
         if (unescaped != null) {
            String trimmed = StringsKt.trim((CharSequence) unescaped).toString();
            if (trimmed != null && !StringsKt.isBlank(trimmed)) {
               return trimmed;
            }
         }
      }

      return null;
   }

   /**
    * Splits a stream link into the URL to play, an optional clear key and request headers taken
    * from its query string. Null comes back only when cleanUrl rejects the value or Uri.parse
    * throws; a link with a non-http(s) scheme is returned as cleaned, with no key and no headers,
    * because its query is never inspected.
    */
   public static final StreamSource parseStreamSource(String value) {
      String url = cleanUrl(value);
      if (url == null) {
         return null;
      }

      Uri uri;
      // Any exception from parsing is caught and treated as an unusable link.
      try {
         uri = Uri.parse(url);
      } catch (Throwable e) {
         uri = null;
      }

      if (uri == null) {
         return null;
      }

      String scheme = uri.getScheme();
      // A missing or blank scheme falls through to query handling just like http and https, so a
      // bare path with a query string is still inspected.
      if (scheme != null && !StringsKt.isBlank(scheme) && !Intrinsics.areEqual(uri.getScheme(), "http") && !Intrinsics.areEqual(uri.getScheme(), "https")) {
         return new StreamSource(url, null, MapsKt.emptyMap());
      }

      Set<String> queryParameterNames = uri.getQueryParameterNames();
      Collection pairs = new ArrayList<>();
      for (String parameterName : queryParameterNames) {
         String parameter = uri.getQueryParameter(parameterName);
         Pair pair;
         if (parameter != null) {
            pair = TuplesKt.to(parameterName, parameter);
         } else {
            pair = null;
         }

         if (pair != null) {
            pairs.add(pair);
         }
      }

      // Each name occurs once in the set and getQueryParameter yields its first value, so a
      // repeated parameter contributes only its first occurrence.
      Map params = MapsKt.toMap(pairs);
      String clearKey = (String) params.get("clearkey");
      // The lowercase spelling wins when both clearkey and clearKey are present.
      if (clearKey == null) {
         clearKey = (String) params.get("clearKey");
      }

      // Without a usable clearkey parameter, build one from kid and key as "kid:key"
      if (clearKey == null || StringsKt.isBlank(clearKey)) {
         String key = (String) params.get("key");
         if (key == null || StringsKt.isBlank(key)) {
            key = null;
         }

         String kid = (String) params.get("kid");
         if (kid == null || StringsKt.isBlank(kid)) {
            kid = null;
         }

         // If either kid or key is missing or blank, no key is derived and clearKey stays null.
         if (key != null && kid != null) {
            clearKey = new StringBuilder(kid).append(":").append(key).toString();
         } else {
            clearKey = null;
         }
      }

      // First parameter value that is an http(s) link to a DASH manifest
      Iterator values = ((Iterable) params.values()).iterator();
      Object found;
      String candidate;
      do {
         if (!values.hasNext()) {
            found = null;
            break;
         }

         found = values.next();
         candidate = (String) found;
      } while (!StringsKt.startsWith(candidate, "http", true) || !StringsKt.endsWith(StringsKt.substringBefore(candidate, '?', candidate), ".mpd", true));

      String manifestUrl = (String) found;

      // Parameters prefixed with "h_" carry request headers
      ArrayList headerEntries = new ArrayList<>();
      for (Object item : (Iterable) params.entrySet()) {
         Map.Entry entry = (Map.Entry) item;
         // The prefix test ignores case, so H_Referer counts too; the length check skips a bare h_
         // key, which would otherwise produce an empty header name.
         if (StringsKt.startsWith((String) entry.getKey(), "h_", true) && ((String) entry.getKey()).length() > 2) {
            headerEntries.add(item);
         }
      }

      // Only sizes the map; the capacity is at least 16 however few headers there are.
      int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(headerEntries, 10)), 16);
      Map headers = new LinkedHashMap<>(capacity);
      int size = headerEntries.size();
      int i = 0;
      while (i < size) {
         Object item = headerEntries.get(i);
         i++;
         Map.Entry entry = (Map.Entry) item;
         // Drops the two-character prefix but keeps the rest of the name's case, e.g.
         // h_User-Agent=x becomes header User-Agent: x. Two parameters that strip to the same name
         // leave only the later one.
         Pair pair = TuplesKt.to(((String) entry.getKey()).substring(2), entry.getValue());
         headers.put(pair.getFirst(), pair.getSecond());
      }

      // A null path becomes empty so the extension checks below simply fail instead of throwing.
      String path = uri.getPath();
      if (path == null) {
         path = "";
      }

      return StringsKt.endsWith(path, ".m3u8", true) && manifestUrl != null && clearKey != null ? new StreamSource(manifestUrl, clearKey, headers)
            : StringsKt.endsWith(path, ".mpd", true) && clearKey != null ? new StreamSource(url, clearKey, headers) : new StreamSource(url, null, headers);
   }

   /**
    * Builds the built-in manifest: six catalogs, three per type (popular, newest by year, top
    * rated), where the series genres are the movie genres plus three TV genres. addonUrl and true
    * fill the same constructor slots that parseManifest fills with its addonUrl and enabled
    * arguments.
    */
   public final AddonManifest buildManifest(String addonUrl) {
      List movieGenres = CollectionsKt.listOf(new String[]{"Action", "Adventure", "Animation", "Biography", "Comedy", "Crime",
            "Documentary", "Drama", "Family", "Fantasy", "History", "Horror", "Mystery", "Romance", "Sci-Fi",
            "Sport", "Thriller", "War", "Western"});
      List seriesGenres = CollectionsKt.plus(movieGenres, CollectionsKt.listOf(new String[]{"Reality-TV", "Talk-Show", "Game-Show"}));
      // Counts downward so the newest year is the first option; each year is stored as its decimal
      // string.
      Iterable yearRange = RangesKt.downTo(2026, 1920);
      ArrayList years = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(yearRange, 10));
      Iterator iterator = yearRange.iterator();
      while (iterator.hasNext()) {
         years.add(String.valueOf(((IntIterator) iterator).nextInt()));
      }

      List resources = CollectionsKt.listOf(new String[]{"catalog", "meta"});
      List types = CollectionsKt.listOf(new String[]{"movie", "series"});
      CatalogDef[] catalogDefs = new CatalogDef[6];
      // Mask 32 resets only genreRequired to false, so searchable=true takes effect and these
      // catalogs support search.
      catalogDefs[0] = buildCatalog$default("movie", "top", "Popular", movieGenres, true, false, 32, null);
      // Mask 16 resets only searchable, leaving genreRequired true, so the genre extra is required
      // and its options are the year strings.
      catalogDefs[1] = buildCatalog$default("movie", "year", "New", years, false, true, 16, null);
      // Mask 48 resets both flags, so only genre and skip are supported and nothing is required.
      catalogDefs[2] = buildCatalog$default("movie", "imdbRating", "Top Rated", movieGenres, false, false, 48, null);
      catalogDefs[3] = buildCatalog$default("series", "top", "Popular", seriesGenres, true, false, 32, null);
      catalogDefs[4] = buildCatalog$default("series", "year", "New", years, false, true, 16, null);
      catalogDefs[5] = buildCatalog$default("series", "imdbRating", "Top Rated", seriesGenres, false, false, 48, null);
      List catalogs = CollectionsKt.listOf(catalogDefs);
      // Only ids starting with tt are claimed by this manifest.
      List idPrefixes = CollectionsKt.listOf("tt");
      return new AddonManifest("com.linvo.cinemeta", "Cinemeta", "3.0.0", "Movie and series catalogs and metadata.", null, resources,
            types, catalogs, idPrefixes, addonUrl, true);
   }

   /**
    * Writes a manifest in the shape parseManifest reads back: null version, description and logo
    * become empty strings, and each catalog's extras are rebuilt from its genres and its supported
    * and required lists. Extras are written in the fixed order genre, skip, search; any other
    * extra name in those lists is not written. JSONException from put propagates to the caller.
    */
   public final JSONObject toJson(AddonManifest manifest) throws JSONException {
      JSONObject json = new JSONObject().put("id", manifest.getId()).put("name", manifest.getName());
      String version = manifest.getVersion();
      JSONObject withVersion = json.put("version", version == null ? "" : version);
      String description = manifest.getDescription();
      JSONObject withDescription = withVersion.put("description", description == null ? "" : description);
      String logo = manifest.getLogo();
      JSONObject withLists = withDescription.put("logo", logo != null ? logo : "").put("resources", new JSONArray(manifest.getResources()))
            .put("types", new JSONArray(manifest.getTypes())).put("idPrefixes", new JSONArray(manifest.getIdPrefixes()));
      JSONArray catalogs = new JSONArray();
      for (CatalogDef catalog : (List<CatalogDef>) manifest.getCatalogs()) {
         JSONArray extras = new JSONArray();
         // A genre entry is written whenever genres exist, even if genre is not listed as
         // supported, and its options array is empty when only the supported list names genre.
         if (!catalog.getGenres().isEmpty() || catalog.getSupportedExtras().contains("genre")) {
            extras.put(new JSONObject().put("name", "genre").put("options", new JSONArray(catalog.getGenres()))
                  .put("isRequired", catalog.getRequiredExtras().contains("genre")));
         }

         // An extra listed only as required is still written, with isRequired true.
         if (catalog.getSupportedExtras().contains("skip") || catalog.getRequiredExtras().contains("skip")) {
            extras.put(new JSONObject().put("name", "skip").put("isRequired", catalog.getRequiredExtras().contains("skip")));
         }

         if (catalog.getSupportedExtras().contains("search") || catalog.getRequiredExtras().contains("search")) {
            extras.put(new JSONObject().put("name", "search").put("isRequired", catalog.getRequiredExtras().contains("search")));
         }

         // parseCatalog reads this back, taking the genres from the genre extra's options.
         catalogs.put(new JSONObject().put("type", catalog.getType()).put("id", catalog.getId()).put("name", catalog.getName())
               .put("extra", extras));
      }

      return withLists.put("catalogs", catalogs);
   }

   /**
    * Returns null when type or id is missing or blank; a blank name falls back to the id. Every
    * named extra becomes supported, and those with isRequired true also become required, in array
    * order with duplicates kept. Genres come from the genre extra's options, or from a top-level
    * genres array when that yields none.
    */
   public final CatalogDef parseCatalog(JSONObject json) {
      String type = json.optString("type");
      if (StringsKt.isBlank(type)) {
         type = null;
      }

      if (type == null) {
         return null;
      }

      String id = json.optString("id");
      if (StringsKt.isBlank(id)) {
         id = null;
      }

      if (id == null) {
         return null;
      }

      String name = json.optString("name");
      if (StringsKt.isBlank(name)) {
         name = null;
      }

      String title = name == null ? id : name;
      Object extra = json.opt("extra");
      List genres = CollectionsKt.emptyList();
      ArrayList requiredExtras = new ArrayList<>();
      ArrayList supportedExtras = new ArrayList<>();
      // A missing or non-array extra leaves both extra lists empty.
      if (extra instanceof JSONArray) {
         JSONArray extras = (JSONArray) extra;
         int length = extras.length();
         for (int i = 0; i < length; i++) {
            Object item = extras.opt(i);
            JSONObject extraJson;
            if (item instanceof JSONObject) {
               extraJson = (JSONObject) item;
            } else {
               extraJson = null;
            }

            if (extraJson != null) {
               String extraName = extraJson.optString("name");
               if (StringsKt.isBlank(extraName)) {
                  extraName = null;
               }

               if (extraName != null) {
                  supportedExtras.add(extraName);
                  if (extraJson.optBoolean("isRequired", false)) {
                     requiredExtras.add(extraName);
                  }

                  Object options = extraJson.opt("options");
                  // If several genre extras carry options arrays, the last one replaces the
                  // earlier options, even when all its options are blank.
                  if (Intrinsics.areEqual(extraName, "genre") && options instanceof JSONArray) {
                     JSONArray optionArray = (JSONArray) options;
                     Iterable indices = RangesKt.until(0, optionArray.length());
                     ArrayList optionList = new ArrayList<>();
                     Iterator iterator = indices.iterator();
                     while (iterator.hasNext()) {
                        String option = optionArray.optString(((IntIterator) iterator).nextInt());
                        if (StringsKt.isBlank(option)) {
                           option = null;
                        }

                        if (option != null) {
                           optionList.add(option);
                        }
                     }

                     genres = optionList;
                  }
               }
            }
         }
      }

      // Example: a genre extra whose options are all blank leaves genres empty, so a top-level
      // genres array is used instead.
      List catalogGenres = genres.isEmpty() ? parseStringList(json, "genres") : genres;
      return new CatalogDef(type, id, title, catalogGenres, requiredExtras, supportedExtras, 60);
   }

   /**
    * Turns the metas array into previews, skipping non-objects and entries parseMeta rejects for
    * lacking an id; a missing or non-array metas gives an empty page. The second CatalogPage
    * argument is true exactly when at least one preview was kept.
    */
   public final CatalogPage parseMetaPage(JSONObject json) {
      Object metas = json.opt("metas");
      JSONArray array;
      if (metas instanceof JSONArray) {
         array = (JSONArray) metas;
      } else {
         array = null;
      }

      if (array == null) {
         array = new JSONArray();
      }

      Iterable indices = RangesKt.until(0, array.length());
      ArrayList items = new ArrayList<>();
      Iterator iterator = indices.iterator();
      while (iterator.hasNext()) {
         Object item = array.opt(((IntIterator) iterator).nextInt());
         JSONObject itemJson;
         if (item instanceof JSONObject) {
            itemJson = (JSONObject) item;
         } else {
            itemJson = null;
         }

         MetaPreview preview;
         if (itemJson != null) {
            preview = shared.parseMeta(itemJson);
         } else {
            preview = null;
         }

         if (preview != null) {
            items.add(preview);
         }
      }

      return new CatalogPage(items, !items.isEmpty());
   }

   /**
    * Builds a manifest from its JSON, keeping only catalogs parseCatalog accepts. Missing or blank
    * id and name fall back to addonUrl, blank version, description and logo become null, and types
    * and idPrefixes go through parseStringList. enabled is passed through unchanged.
    */
   public final AddonManifest parseManifest(JSONObject json, String addonUrl, boolean enabled) {
      Object resourcesValue = json.opt("resources");
      List resources;
      if (resourcesValue instanceof JSONArray) {
         JSONArray array = (JSONArray) resourcesValue;
         Iterable indices = RangesKt.until(0, array.length());
         resources = new ArrayList<>();
         Iterator iterator = indices.iterator();
         while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            Object item = array.opt(index);
            String resourceName;
            // Object form: an entry like {"name":"stream",...} contributes only its name; its
            // other fields are ignored.
            if (item instanceof JSONObject) {
               resourceName = ((JSONObject) item).optString("name");
               if (StringsKt.isBlank(resourceName)) {
                  resourceName = null;
               }
            } else {
               // Non-object entries are read through optString, so numbers are kept as their
               // string form.
               resourceName = array.optString(index);
               if (StringsKt.isBlank(resourceName)) {
                  resourceName = null;
               }
            }

            if (resourceName != null) {
               resources.add(resourceName);
            }
         }
      } else {
         resources = CollectionsKt.emptyList();
      }

      Object catalogsValue = json.opt("catalogs");
      List catalogs;
      if (catalogsValue instanceof JSONArray) {
         JSONArray array = (JSONArray) catalogsValue;
         Iterable indices = RangesKt.until(0, array.length());
         catalogs = new ArrayList<>();
         Iterator iterator = indices.iterator();
         while (iterator.hasNext()) {
            Object item = array.opt(((IntIterator) iterator).nextInt());
            JSONObject itemJson;
            if (item instanceof JSONObject) {
               itemJson = (JSONObject) item;
            } else {
               itemJson = null;
            }

            CatalogDef catalog;
            if (itemJson != null) {
               catalog = shared.parseCatalog(itemJson);
            } else {
               catalog = null;
            }

            if (catalog != null) {
               catalogs.add(catalog);
            }
         }
      } else {
         catalogs = CollectionsKt.emptyList();
      }

      String idValue = json.optString("id");
      if (StringsKt.isBlank(idValue)) {
         idValue = null;
      }

      String id = idValue == null ? addonUrl : idValue;
      String nameValue = json.optString("name");
      if (StringsKt.isBlank(nameValue)) {
         nameValue = null;
      }

      String name = nameValue == null ? addonUrl : nameValue;
      String versionValue = json.optString("version");
      // Unlike id and name these have no fallback; a blank value simply becomes null.
      String version = !StringsKt.isBlank(versionValue) ? versionValue : null;
      String descriptionValue = json.optString("description");
      String description = !StringsKt.isBlank(descriptionValue) ? descriptionValue : null;
      String logoValue = json.optString("logo");
      String logo = !StringsKt.isBlank(logoValue) ? logoValue : null;
      List types = parseStringList(json, "types");
      List idPrefixes = parseStringList(json, "idPrefixes");
      return new AddonManifest(id, name, version, description, logo, resources, types, catalogs, idPrefixes, addonUrl, enabled);
   }

   /**
    * Reads the meta object of a details response into MetaDetails: episodes from videos, the same
    * basic fields as a preview, and cast, directors, runtime and genres. Unlike the other parsers
    * it throws AddonException instead of returning null when meta is not an object or its id is
    * missing or blank.
    */
   public final MetaDetails parseMetaDetails(JSONObject json) throws AddonException {
      Object metaValue = json.opt("meta");
      JSONObject meta;
      if (metaValue instanceof JSONObject) {
         meta = (JSONObject) metaValue;
      } else {
         meta = null;
      }

      if (meta == null) {
         throw new AddonException("The addon returned no details for this title", null);
      }

      String id = meta.optString("id");
      if (StringsKt.isBlank(id)) {
         id = null;
      }

      if (id == null) {
         throw new AddonException("The addon's details have no id", null);
      }

      // A missing or non-array videos gives an empty list, so a title without episodes parses the
      // same way.
      Object videosValue = meta.opt("videos");
      JSONArray videosArray;
      if (videosValue instanceof JSONArray) {
         videosArray = (JSONArray) videosValue;
      } else {
         videosArray = null;
      }

      List parsedVideos;
      if (videosArray != null) {
         Iterable indices = RangesKt.until(0, videosArray.length());
         parsedVideos = new ArrayList<>();
         Iterator iterator = indices.iterator();
         while (iterator.hasNext()) {
            Object item = videosArray.opt(((IntIterator) iterator).nextInt());
            JSONObject videoJson;
            if (item instanceof JSONObject) {
               videoJson = (JSONObject) item;
            } else {
               videoJson = null;
            }

            MetaVideo video;
            if (videoJson != null) {
               String videoId = videoJson.optString("id");
               if (StringsKt.isBlank(videoId)) {
                  videoId = null;
               }

               if (videoId != null) {
                  // optInt falls back to -1, so an absent or non-numeric value becomes null while
                  // 0 is kept as a real season or episode number.
                  Integer seasonValue = videoJson.optInt("season", -1);
                  Integer season = seasonValue.intValue() >= 0 ? seasonValue : null;
                  Integer episodeValue = videoJson.optInt("episode", -1);
                  Integer episode = episodeValue.intValue() >= 0 ? episodeValue : null;
                  String title = videoJson.optString("title");
                  if (StringsKt.isBlank(title)) {
                     title = null;
                  }

                  // title falls back to name, and below overview falls back to description, only
                  // when the first key is blank.
                  if (title == null) {
                     title = videoJson.optString("name");
                     if (StringsKt.isBlank(title)) {
                        title = null;
                     }
                  }

                  String overview = videoJson.optString("overview");
                  if (StringsKt.isBlank(overview)) {
                     overview = null;
                  }

                  if (overview == null) {
                     overview = videoJson.optString("description");
                     if (StringsKt.isBlank(overview)) {
                        overview = null;
                     }
                  }

                  String thumbnailValue = videoJson.optString("thumbnail");
                  String thumbnail = !StringsKt.isBlank(thumbnailValue) ? thumbnailValue : null;
                  String releasedValue = videoJson.optString("released");
                  String released = !StringsKt.isBlank(releasedValue) ? releasedValue : null;
                  String runtimeValue = videoJson.optString("runtime");
                  String runtime = !StringsKt.isBlank(runtimeValue) ? runtimeValue : null;
                  // Videos without an id are dropped; every other field may be null.
                  video = new MetaVideo(videoId, season, episode, title, overview, thumbnail, released, runtime);
               } else {
                  video = null;
               }
            } else {
               video = null;
            }

            if (video != null) {
               parsedVideos.add(video);
            }
         }
      } else {
         parsedVideos = null;
      }

      List videos = parsedVideos == null ? CollectionsKt.emptyList() : parsedVideos;
      String typeValue = meta.optString("type");
      if (StringsKt.isBlank(typeValue)) {
         typeValue = null;
      }

      // Type defaults to movie and name to the id, the same defaults parseMeta uses.
      String type = typeValue == null ? "movie" : typeValue;
      String nameValue = meta.optString("name");
      if (StringsKt.isBlank(nameValue)) {
         nameValue = null;
      }

      String name = nameValue == null ? id : nameValue;
      String posterValue = meta.optString("poster");
      String poster = !StringsKt.isBlank(posterValue) ? posterValue : null;
      String backgroundValue = meta.optString("background");
      String background = !StringsKt.isBlank(backgroundValue) ? backgroundValue : null;
      String logoValue = meta.optString("logo");
      String logo = !StringsKt.isBlank(logoValue) ? logoValue : null;
      String releaseInfo = meta.optString("releaseInfo");
      if (StringsKt.isBlank(releaseInfo)) {
         releaseInfo = null;
      }

      // releaseInfo falls back to year; a numeric year is read as its decimal string.
      if (releaseInfo == null) {
         releaseInfo = meta.optString("year");
         if (StringsKt.isBlank(releaseInfo)) {
            releaseInfo = null;
         }
      }

      String ratingValue = meta.optString("imdbRating");
      String rating = !StringsKt.isBlank(ratingValue) ? ratingValue : null;
      String description = meta.optString("description");
      if (StringsKt.isBlank(description)) {
         description = null;
      }

      // description falls back to plot only when description itself is blank.
      if (description == null) {
         description = meta.optString("plot");
         if (StringsKt.isBlank(description)) {
            description = null;
         }
      }

      List cast = parseStringList(meta, "cast");
      // The director key is read exactly like cast, so a plain string value instead of an array
      // yields an empty list.
      List directors = parseStringList(meta, "director");
      String runtimeValue = meta.optString("runtime");
      String runtime = !StringsKt.isBlank(runtimeValue) ? runtimeValue : null;
      List genresValue = parseStringList(meta, "genres");
      // The singular genre key is read only when genres yields nothing.
      List genres = genresValue.isEmpty() ? shared.parseStringList(meta, "genre") : genresValue;
      return new MetaDetails(id, type, name, poster, background, logo, releaseInfo, rating, description, cast, directors, runtime, genres, videos);
   }

   /**
    * Builds a listing preview, returning null only when the id is missing or blank; type defaults
    * to movie, name to the id, and releaseInfo falls back to year. Unlike parseMetaDetails,
    * description has no plot fallback.
    */
   public final MetaPreview parseMeta(JSONObject json) {
      String id = json.optString("id");
      if (StringsKt.isBlank(id)) {
         id = null;
      }

      if (id == null) {
         return null;
      }

      String typeValue = json.optString("type");
      if (StringsKt.isBlank(typeValue)) {
         typeValue = null;
      }

      String type = typeValue == null ? "movie" : typeValue;
      String nameValue = json.optString("name");
      if (StringsKt.isBlank(nameValue)) {
         nameValue = null;
      }

      String name = nameValue == null ? id : nameValue;
      String posterValue = json.optString("poster");
      String poster = !StringsKt.isBlank(posterValue) ? posterValue : null;
      String backgroundValue = json.optString("background");
      String background = !StringsKt.isBlank(backgroundValue) ? backgroundValue : null;
      String releaseInfo = json.optString("releaseInfo");
      if (StringsKt.isBlank(releaseInfo)) {
         releaseInfo = null;
      }

      if (releaseInfo == null) {
         releaseInfo = json.optString("year");
         if (StringsKt.isBlank(releaseInfo)) {
            releaseInfo = null;
         }
      }

      String ratingValue = json.optString("imdbRating");
      String rating = !StringsKt.isBlank(ratingValue) ? ratingValue : null;
      String descriptionValue = json.optString("description");
      String description = !StringsKt.isBlank(descriptionValue) ? descriptionValue : null;
      return new MetaPreview(id, type, name, poster, background, releaseInfo, rating, description);
   }

   /**
    * Reads one stream entry and returns null unless it has at least one of a playable url, an
    * external link or a non-blank infoHash.
    */
   public final StreamInfo parseStream(JSONObject json) {
      String urlValue = json.optString("url");
      // Going through parseStreamSource means the url may be replaced by an embedded .mpd link and
      // may bring a clear key and h_ headers with it.
      StreamSource source = parseStreamSource(urlValue);
      String url;
      if (source != null) {
         url = source.getUrl();
      } else {
         url = null;
      }

      String clearKey = source != null ? source.getClearKey() : null;
      String externalUrlValue = json.optString("externalUrl");
      StreamSource externalSource = parseStreamSource(externalUrlValue);
      String externalUrl;
      if (externalSource == null || (externalUrl = externalSource.getUrl()) == null) {
         String ytIdValue = json.optString("ytId");
         StreamSource ytSource = parseStreamSource(ytIdValue);
         if (ytSource != null) {
            String ytId = ytSource.getUrl();
            if (ytId != null) {
               externalUrl = "https://www.youtube.com/watch?v=".concat(ytId);
            } else {
               externalUrl = null;
            }
         } else {
            externalUrl = null;
         }
      }

      String infoHash = json.optString("infoHash");
      if (StringsKt.isBlank(infoHash)) {
         infoHash = null;
      }

      if (url == null && externalUrl == null && infoHash == null) {
         return null;
      }

      String nameValue = json.optString("name");
      String name = !StringsKt.isBlank(nameValue) ? nameValue : null;
      String titleValue = json.optString("title");
      String title = !StringsKt.isBlank(titleValue) ? titleValue : null;
      String descriptionValue = json.optString("description");
      String description = !StringsKt.isBlank(descriptionValue) ? descriptionValue : null;
      // behaviorHints keeps only its scalar values as strings; the nested proxyHeaders object is
      // read separately below.
      Map behaviorHints = parseStringMap(json, "behaviorHints");
      Map proxyHeaders = parseProxyHeaders(json);
      Map urlHeaders;
      if (source != null) {
         urlHeaders = source.getHeaders();
      } else {
         urlHeaders = null;
      }

      // MapsKt.plus lets the right-hand map win, so an h_ header from the url replaces a proxy
      // header with exactly the same name; names are compared case-sensitively.
      Map headers = MapsKt.plus(proxyHeaders, urlHeaders == null ? MapsKt.emptyMap() : urlHeaders);
      Object subtitlesValue = json.opt("subtitles");
      JSONArray subtitlesArray;
      if (subtitlesValue instanceof JSONArray) {
         subtitlesArray = (JSONArray) subtitlesValue;
      } else {
         subtitlesArray = null;
      }

      List parsedSubtitles;
      if (subtitlesArray != null) {
         Iterable indices = RangesKt.until(0, subtitlesArray.length());
         ArrayList items = new ArrayList<>();
         Iterator iterator = indices.iterator();
         while (iterator.hasNext()) {
            Object item = subtitlesArray.opt(((IntIterator) iterator).nextInt());
            JSONObject subtitleJson;
            if (item instanceof JSONObject) {
               subtitleJson = (JSONObject) item;
            } else {
               subtitleJson = null;
            }

            SubtitleItem subtitle;
            if (subtitleJson != null) {
               String subtitleUrl = subtitleJson.optString("url");
               if (StringsKt.isBlank(subtitleUrl)) {
                  subtitleUrl = null;
               }

               // A subtitle needs only a non-blank url; id and lang may be null.
               if (subtitleUrl != null) {
                  String subtitleId = subtitleJson.optString("id");
                  if (StringsKt.isBlank(subtitleId)) {
                     subtitleId = null;
                  }

                  String lang = subtitleJson.optString("lang");
                  if (StringsKt.isBlank(lang)) {
                     lang = null;
                  }

                  subtitle = new SubtitleItem(subtitleId, subtitleUrl, lang);
               } else {
                  subtitle = null;
               }
            } else {
               subtitle = null;
            }

            if (subtitle != null) {
               items.add(subtitle);
            }
         }

         parsedSubtitles = items;
      } else {
         parsedSubtitles = null;
      }

      List subtitles = parsedSubtitles == null ? CollectionsKt.emptyList() : parsedSubtitles;
      return new StreamInfo(null, null, name, title, description, url, externalUrl, behaviorHints, infoHash, clearKey, headers, subtitles);
   }

   /**
    * Collects parseStream results from the streams array, dropping non-objects and entries with
    * nothing to play; a missing or non-array streams yields the no-argument StreamResponse.
    */
   public final StreamResponse parseStreams(JSONObject json) {
      Object streamsValue = json.opt("streams");
      JSONArray array;
      if (streamsValue instanceof JSONArray) {
         array = (JSONArray) streamsValue;
      } else {
         array = null;
      }

      if (array == null) {
         return new StreamResponse();
      }

      Iterable indices = RangesKt.until(0, array.length());
      ArrayList streams = new ArrayList<>();
      Iterator iterator = indices.iterator();
      while (iterator.hasNext()) {
         Object item = array.opt(((IntIterator) iterator).nextInt());
         JSONObject streamJson;
         if (item instanceof JSONObject) {
            streamJson = (JSONObject) item;
         } else {
            streamJson = null;
         }

         StreamInfo stream;
         if (streamJson != null) {
            stream = shared.parseStream(streamJson);
         } else {
            stream = null;
         }

         if (stream != null) {
            streams.add(stream);
         }
      }

      return new StreamResponse(streams);
   }

   /**
    * Follows behaviorHints.proxyHeaders.request and returns its entries as trimmed header names
    * and values, or an empty map if any of the three levels is missing or not an object. Entries
    * whose trimmed name or value is empty are skipped.
    */
   public final Map parseProxyHeaders(JSONObject json) {
      Object hintsValue = json.opt("behaviorHints");
      JSONObject request = null;
      JSONObject hints;
      if (hintsValue instanceof JSONObject) {
         hints = (JSONObject) hintsValue;
      } else {
         hints = null;
      }

      if (hints == null) {
         return MapsKt.emptyMap();
      }

      Object proxyHeadersValue = hints.opt("proxyHeaders");
      JSONObject proxyHeaders;
      if (proxyHeadersValue instanceof JSONObject) {
         proxyHeaders = (JSONObject) proxyHeadersValue;
      } else {
         proxyHeaders = null;
      }

      if (proxyHeaders == null) {
         return MapsKt.emptyMap();
      }

      Object requestValue = proxyHeaders.opt("request");
      if (requestValue instanceof JSONObject) {
         request = (JSONObject) requestValue;
      }

      if (request == null) {
         return MapsKt.emptyMap();
      }

      Map headers = new LinkedHashMap<>();
      Iterator<String> keys = request.keys();
      while (keys.hasNext()) {
         String key = keys.next();
         String headerName = StringsKt.trim((CharSequence) key).toString();
         // optString turns non-string values into text, so a numeric header value is kept as its
         // string form.
         String rawValue = request.optString(key);
         CharSequence headerValue = StringsKt.trim((CharSequence) rawValue).toString();
         // Range is left to the player
         if (headerName.length() > 0 && headerValue.length() > 0 && !StringsKt.equals(headerName, "Range", true)) {
            // The Range check ignores case, so range and RANGE are dropped as well; keys that trim
            // to the same name leave only the later value.
            headers.put(headerName, headerValue);
         }
      }

      return headers;
   }

   /**
    * Copies the scalar entries of the named object as strings, skipping nested objects and arrays;
    * a missing or non-object value gives an empty map. Unlike the other readers it keeps blank
    * strings.
    */
   public final Map parseStringMap(JSONObject json, String name) {
      Object value = json.opt(name);
      JSONObject object;
      if (value instanceof JSONObject) {
         object = (JSONObject) value;
      } else {
         object = null;
      }

      if (object == null) {
         return MapsKt.emptyMap();
      }

      Map result = new LinkedHashMap<>();
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
         String key = keys.next();
         Object entryValue = object.opt(key);
         if (entryValue != null && !(entryValue instanceof JSONObject) && !(entryValue instanceof JSONArray)) {
            result.put(key, entryValue.toString());
         }
      }

      return result;
   }

   /**
    * Returns the non-blank string forms of the named array's elements in order, or an empty list
    * when the value is absent or not an array; a lone string is not wrapped into a one-element
    * list.
    */
   public final List parseStringList(JSONObject json, String name) {
      Object value = json.opt(name);
      if (!(value instanceof JSONArray)) {
         return CollectionsKt.emptyList();
      }

      JSONArray array = (JSONArray) value;
      Iterable indices = RangesKt.until(0, array.length());
      ArrayList result = new ArrayList<>();
      Iterator iterator = indices.iterator();
      while (iterator.hasNext()) {
         String item = array.optString(((IntIterator) iterator).nextInt());
         if (StringsKt.isBlank(item)) {
            item = null;
         }

         if (item != null) {
            result.add(item);
         }
      }

      return result;
   }

   /**
    * Result of parseStreamSource: the URL to hand to the player, the clear key or null, and the
    * request headers taken from h_ query parameters.
    */
   public static final class StreamSource {
      public final String url;
      public final String clearKey;
      public final Map headers;

      public StreamSource(String url, String clearKey, Map headers) {
         this.url = url;
         this.clearKey = clearKey;
         this.headers = headers;
      }

      public final String getClearKey() {
         return this.clearKey;
      }

      public final Map getHeaders() {
         return this.headers;
      }

      public final String getUrl() {
         return this.url;
      }
   }
}
