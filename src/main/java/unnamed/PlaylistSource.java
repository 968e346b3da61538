/*
 * Holds one playlist source's settings in final fields and builds the request URLs that fetching a
 * playlist or guide needs. A blank xtreamServer makes a plain source whose stored url is the
 * playlist; otherwise the address is assembled from the server plus username and password, and no
 * guide URL exists for plain sources. The nested XtreamUrls helper, shared through the static
 * Companion field, reduces a server address to scheme, host and port, and can read credentials
 * back out of a URL's query. Changes are made by copy, and copy$default keeps chosen fields from
 * an existing instance by bit mask. equals, hashCode and toString cover every field.
 */
package unnamed;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PlaylistSource {
   public final String id;
   public final String name;
   public final String url;
   public final boolean enabled;
   public final String userAgent;
   public final boolean useEmbeddedEpg;
   public final String epgSourceId;
   public final String logoSource;
   public final boolean catchupEnabled;
   /**
    * Null means no refresh interval is set; it is the only numeric setting that may be absent, and
    * hashCode counts it as 0 when null.
    */
   public final Integer refreshHours;
   public final boolean updateOnStart;
   /**
    * Blank or whitespace-only text marks a plain source; any other text switches buildM3uUrl and
    * buildXmltvUrl to the server paths and makes getReadyToImport depend on importLive.
    */
   public final String xtreamServer;
   public final String xtreamUsername;
   public final String xtreamPassword;
   public final long lastUpdatedMs;
   /**
    * Null means no error is recorded; this is one of the four fields that hashCode allows to be
    * null.
    */
   public final String lastError;
   public final int channelCount;
   public final boolean importVod;
   public final boolean importLive;
   public final String streamFormat;
   public final String serverTimezone;
   public final boolean recommendationsEnabled;
   /**
    * Defaults to 15 through the mask constructor; nothing in this class enforces a range.
    */
   public final int recommendationsIntervalMinutes;
   public final long recommendationsLastCheckedMs;
   public final String recommendationGroupMode;
   /**
    * Stored by reference, so copy and copy$default hand the same list to the new instance; equals
    * and hashCode go through the list's own element-wise methods.
    */
   public final List<String> recommendationGroups;
   public final String recommendationFilter;
   public final String addonBaseUrl;
   public final String addonCatalogId;
   public final String addonCatalogType;
   public final String addonManifestId;
   /**
    * The single shared XtreamUrls instance; getNormalizedXtreamServer calls through it, and
    * because it carries no state every caller can share it.
    */
   public static final PlaylistSource.XtreamUrls Companion = new PlaylistSource.XtreamUrls((DefaultConstructorMarker)null);

   /**
    * Stores every argument as given, with no checks or trimming. hashCode dereferences all String
    * fields and recommendationGroups except epgSourceId, logoSource, refreshHours and lastError,
    * so only those four may be null, and the URL builders read url and the three Xtream strings
    * without null checks.
    */
   public PlaylistSource(String id, String name, String url, boolean enabled, String userAgent, boolean useEmbeddedEpg, String epgSourceId, String logoSource, boolean catchupEnabled, Integer refreshHours, boolean updateOnStart, String xtreamServer, String xtreamUsername, String xtreamPassword, long lastUpdatedMs, String lastError, int channelCount, boolean importVod, boolean importLive, String streamFormat, String serverTimezone, boolean recommendationsEnabled, int recommendationsIntervalMinutes, long recommendationsLastCheckedMs, String recommendationGroupMode, List<String> recommendationGroups, String recommendationFilter, String addonBaseUrl, String addonCatalogId, String addonCatalogType, String addonManifestId) {
      this.id = id;
      this.name = name;
      this.url = url;
      this.enabled = enabled;
      this.userAgent = userAgent;
      this.useEmbeddedEpg = useEmbeddedEpg;
      this.epgSourceId = epgSourceId;
      this.logoSource = logoSource;
      this.catchupEnabled = catchupEnabled;
      this.refreshHours = refreshHours;
      this.updateOnStart = updateOnStart;
      this.xtreamServer = xtreamServer;
      this.xtreamUsername = xtreamUsername;
      this.xtreamPassword = xtreamPassword;
      this.lastUpdatedMs = lastUpdatedMs;
      this.lastError = lastError;
      this.channelCount = channelCount;
      this.importVod = importVod;
      this.importLive = importLive;
      this.streamFormat = streamFormat;
      this.serverTimezone = serverTimezone;
      this.recommendationsEnabled = recommendationsEnabled;
      this.recommendationsIntervalMinutes = recommendationsIntervalMinutes;
      this.recommendationsLastCheckedMs = recommendationsLastCheckedMs;
      this.recommendationGroupMode = recommendationGroupMode;
      this.recommendationGroups = recommendationGroups;
      this.recommendationFilter = recommendationFilter;
      this.addonBaseUrl = addonBaseUrl;
      this.addonCatalogId = addonCatalogId;
      this.addonCatalogType = addonCatalogType;
      this.addonManifestId = addonManifestId;
   }

   // Each bit set in mask replaces the parameter at that position with its default value.
   public PlaylistSource(String id, String name, String url, boolean enabled, String userAgent, boolean useEmbeddedEpg, String epgSourceId, String logoSource, boolean catchupEnabled, Integer refreshHours, boolean updateOnStart, String xtreamServer, String xtreamUsername, String xtreamPassword, long lastUpdatedMs, String lastError, int channelCount, boolean importVod, boolean importLive, String streamFormat, String serverTimezone, boolean recommendationsEnabled, int recommendationsIntervalMinutes, long recommendationsLastCheckedMs, String recommendationGroupMode, List recommendationGroups, String recommendationFilter, String addonBaseUrl, String addonCatalogId, String addonCatalogType, String addonManifestId, int mask, DefaultConstructorMarker marker) {
      // id, name and url have no default and are always passed through, so only bits from 8 upward
      // matter; e.g. mask 8 + 16 = 24 gives enabled true and userAgent "" and keeps every other
      // argument. Booleans default to true except recommendationsEnabled (false). Strings default
      // to "" except streamFormat and recommendationGroupMode ("auto"). The nullable fields
      // default to null, counters and timestamps to 0, the interval to 15 and the groups to an
      // empty list.
      this(id, name, url,
            (mask & 8) != 0 ? true : enabled,
            (mask & 16) != 0 ? "" : userAgent,
            (mask & 32) != 0 ? true : useEmbeddedEpg,
            (mask & 64) != 0 ? null : epgSourceId,
            (mask & 128) != 0 ? null : logoSource,
            (mask & 256) != 0 ? true : catchupEnabled,
            (mask & 512) != 0 ? null : refreshHours,
            (mask & 1024) != 0 ? true : updateOnStart,
            (mask & 2048) != 0 ? "" : xtreamServer,
            (mask & 4096) != 0 ? "" : xtreamUsername,
            (mask & 8192) != 0 ? "" : xtreamPassword,
            (mask & 16384) != 0 ? 0L : lastUpdatedMs,
            (mask & 32768) != 0 ? null : lastError,
            (mask & 65536) != 0 ? 0 : channelCount,
            (mask & 131072) != 0 ? true : importVod,
            (mask & 262144) != 0 ? true : importLive,
            (mask & 524288) != 0 ? "auto" : streamFormat,
            (mask & 1048576) != 0 ? "" : serverTimezone,
            (mask & 2097152) != 0 ? false : recommendationsEnabled,
            (mask & 4194304) != 0 ? 15 : recommendationsIntervalMinutes,
            (mask & 8388608) != 0 ? 0L : recommendationsLastCheckedMs,
            (mask & 16777216) != 0 ? "auto" : recommendationGroupMode,
            (mask & 33554432) != 0 ? CollectionsKt.emptyList() : recommendationGroups,
            (mask & 67108864) != 0 ? "" : recommendationFilter,
            (mask & 134217728) != 0 ? "" : addonBaseUrl,
            (mask & 268435456) != 0 ? "" : addonCatalogId,
            (mask & 536870912) != 0 ? "" : addonCatalogType,
            (mask & 1073741824) != 0 ? "" : addonManifestId);
   }

   public final String getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   /** The name the live-TV and VOD code reads the id under. */
   public final String getSourceId() {
      return this.id;
   }

   public final String getSourceName() {
      return this.name;
   }

   public final String getUrl() {
      return this.url;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final String getUserAgent() {
      return this.userAgent;
   }

   public final boolean getUseEmbeddedEpg() {
      return this.useEmbeddedEpg;
   }

   public final String getEpgSourceId() {
      return this.epgSourceId;
   }

   public final String getLogoSource() {
      return this.logoSource;
   }

   public final boolean getCatchupEnabled() {
      return this.catchupEnabled;
   }

   public final Integer getRefreshHours() {
      return this.refreshHours;
   }

   public final boolean getUpdateOnStart() {
      return this.updateOnStart;
   }

   public final String getXtreamServer() {
      return this.xtreamServer;
   }

   public final String getXtreamUsername() {
      return this.xtreamUsername;
   }

   public final String getXtreamPassword() {
      return this.xtreamPassword;
   }

   public final long getLastUpdatedMs() {
      return this.lastUpdatedMs;
   }

   public final String getLastError() {
      return this.lastError;
   }

   public final int getChannelCount() {
      return this.channelCount;
   }

   public final boolean getImportVod() {
      return this.importVod;
   }

   public final boolean getImportLive() {
      return this.importLive;
   }

   public final String getStreamFormat() {
      return this.streamFormat;
   }

   public final String getServerTimezone() {
      return this.serverTimezone;
   }

   public final boolean getRecommendationsEnabled() {
      return this.recommendationsEnabled;
   }

   public final int getRecommendationsIntervalMinutes() {
      return this.recommendationsIntervalMinutes;
   }

   public final long getRecommendationsLastCheckedMs() {
      return this.recommendationsLastCheckedMs;
   }

   public final String getRecommendationGroupMode() {
      return this.recommendationGroupMode;
   }

   public final List<String> getRecommendationGroups() {
      return this.recommendationGroups;
   }

   public final String getRecommendationFilter() {
      return this.recommendationFilter;
   }

   public final String getAddonBaseUrl() {
      return this.addonBaseUrl;
   }

   public final String getAddonCatalogId() {
      return this.addonCatalogId;
   }

   public final String getAddonCatalogType() {
      return this.addonCatalogType;
   }

   public final String getAddonManifestId() {
      return this.addonManifestId;
   }

   /**
    * True only when enabled. An enabled plain source is always ready, while an enabled Xtream
    * source also needs importLive: enabled with xtreamServer "host" and importLive false gives
    * false, and the same with xtreamServer "" gives true. importVod plays no part.
    */
   public final boolean getReadyToImport() {
      boolean ready = false;
      if (this.enabled) {
         ready = !this.getHasXtreamServer() || this.importLive;
      }

      return ready;
   }

   public final boolean getHasXtreamServer() {
      // XOR with true negates isBlank, so whitespace-only text counts as no server;
      // normalizeServerUrl turns such text into the empty string.
      return StringsKt.isBlank(this.xtreamServer) ^ true;
   }

   public final boolean getHasAddonConfig() {
      // Both the base URL and the catalog id must be non-blank; addonCatalogType and
      // addonManifestId are not checked, so either may still be empty.
      return !StringsKt.isBlank(this.addonBaseUrl) && !StringsKt.isBlank(this.addonCatalogId);
   }

   public final String getNormalizedXtreamServer() {
      // Recomputed from xtreamServer on every call, so each build method below parses the server
      // again.
      return PlaylistSource.Companion.normalizeServerUrl(this.xtreamServer);
   }

   public final String buildPlayerApiUrl() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.getNormalizedXtreamServer());
      builder.append("/player_api.php?username=");
      builder.append(this.urlEncode(this.xtreamUsername));
      builder.append("&password=");
      builder.append(this.urlEncode(this.xtreamPassword));
      return builder.toString();
   }

   /**
    * For a plain source the stored url is returned trimmed and the credentials are ignored. Once
    * xtreamServer is non-blank, the stored url is ignored and the address comes from the server
    * and credentials.
    */
   public final String buildM3uUrl() {
      if (!this.getHasXtreamServer()) {
         return StringsKt.trim((CharSequence) this.url).toString();
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(this.getNormalizedXtreamServer());
         builder.append("/get.php?username=");
         builder.append(this.urlEncode(this.xtreamUsername));
         builder.append("&password=");
         builder.append(this.urlEncode(this.xtreamPassword));
         // The type and output values are fixed text, so every built playlist URL asks for the
         // same format whatever streamFormat holds.
         builder.append("&type=m3u_plus&output=ts");
         return builder.toString();
      }
   }

   public final String buildXmltvUrl() {
      if (!this.getHasXtreamServer()) {
         // Plain sources get null rather than an empty string, so callers must check for null
         // before using the result.
         return null;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(this.getNormalizedXtreamServer());
         builder.append("/xmltv.php?username=");
         builder.append(this.urlEncode(this.xtreamUsername));
         builder.append("&password=");
         builder.append(this.urlEncode(this.xtreamPassword));
         return builder.toString();
      }
   }

   /**
    * Trims before encoding, so leading or trailing spaces in a stored credential never reach the
    * URL. Inner spaces become '+' and reserved characters become percent escapes ('&' becomes
    * %26), which keeps a password from splitting the query.
    */
   public final String urlEncode(String value) {
      try {
         return URLEncoder.encode(StringsKt.trim((CharSequence) value).toString(), "UTF-8");
      } catch (Throwable thrown) {
         // Every Java platform must support UTF-8, so the checked UnsupportedEncodingException is
         // not expected; rethrow lets any throwable escape unchecked without a throws clause.
         throw rethrow(thrown);
      }
   }

   /**
    * Builds a fresh instance from exactly the arguments given, with no defaults; the
    * recommendationGroups reference is passed on unchanged, so the new instance can share its list
    * with the one it came from.
    */
   public final PlaylistSource copy(String id, String name, String url, boolean enabled, String userAgent, boolean useEmbeddedEpg, String epgSourceId, String logoSource, boolean catchupEnabled, Integer refreshHours, boolean updateOnStart, String xtreamServer, String xtreamUsername, String xtreamPassword, long lastUpdatedMs, String lastError, int channelCount, boolean importVod, boolean importLive, String streamFormat, String serverTimezone, boolean recommendationsEnabled, int recommendationsIntervalMinutes, long recommendationsLastCheckedMs, String recommendationGroupMode, List<String> recommendationGroups, String recommendationFilter, String addonBaseUrl, String addonCatalogId, String addonCatalogType, String addonManifestId) {
      return new PlaylistSource(id, name, url, enabled, userAgent, useEmbeddedEpg, epgSourceId, logoSource, catchupEnabled, refreshHours, updateOnStart, xtreamServer, xtreamUsername, xtreamPassword, lastUpdatedMs, lastError, channelCount, importVod, importLive, streamFormat, serverTimezone, recommendationsEnabled, recommendationsIntervalMinutes, recommendationsLastCheckedMs, recommendationGroupMode, recommendationGroups, recommendationFilter, addonBaseUrl, addonCatalogId, addonCatalogType, addonManifestId);
   }

   // Each bit set in mask keeps the value of source for the parameter at that position.
   public static PlaylistSource copy$default(PlaylistSource source, String id, String name, String url, boolean enabled, String userAgent, boolean useEmbeddedEpg, String epgSourceId, String logoSource, boolean catchupEnabled, Integer refreshHours, boolean updateOnStart, String xtreamServer, String xtreamUsername, String xtreamPassword, long lastUpdatedMs, String lastError, int channelCount, boolean importVod, boolean importLive, String streamFormat, String serverTimezone, boolean recommendationsEnabled, int recommendationsIntervalMinutes, long recommendationsLastCheckedMs, String recommendationGroupMode, List recommendationGroups, String recommendationFilter, String addonBaseUrl, String addonCatalogId, String addonCatalogType, String addonManifestId, int mask, Object unused) {
      // Bits follow parameter order, from 1 for id up to 1073741824 for addonManifestId. To change
      // only lastError, set every bit except 32768: 2147483647 - 32768 = 2147450879. Unlike the
      // mask constructor, bits 1, 2 and 4 are honoured here, so id, name and url can be kept too.
      if ((mask & 1) != 0) {
         id = source.id;
      }

      if ((mask & 2) != 0) {
         name = source.name;
      }

      if ((mask & 4) != 0) {
         url = source.url;
      }

      if ((mask & 8) != 0) {
         enabled = source.enabled;
      }

      if ((mask & 16) != 0) {
         userAgent = source.userAgent;
      }

      if ((mask & 32) != 0) {
         useEmbeddedEpg = source.useEmbeddedEpg;
      }

      if ((mask & 64) != 0) {
         epgSourceId = source.epgSourceId;
      }

      if ((mask & 128) != 0) {
         logoSource = source.logoSource;
      }

      if ((mask & 256) != 0) {
         catchupEnabled = source.catchupEnabled;
      }

      if ((mask & 512) != 0) {
         refreshHours = source.refreshHours;
      }

      if ((mask & 1024) != 0) {
         updateOnStart = source.updateOnStart;
      }

      if ((mask & 2048) != 0) {
         xtreamServer = source.xtreamServer;
      }

      if ((mask & 4096) != 0) {
         xtreamUsername = source.xtreamUsername;
      }

      if ((mask & 8192) != 0) {
         xtreamPassword = source.xtreamPassword;
      }

      if ((mask & 16384) != 0) {
         lastUpdatedMs = source.lastUpdatedMs;
      }

      if ((mask & 32768) != 0) {
         lastError = source.lastError;
      }

      if ((mask & 65536) != 0) {
         channelCount = source.channelCount;
      }

      if ((mask & 131072) != 0) {
         importVod = source.importVod;
      }

      if ((mask & 262144) != 0) {
         importLive = source.importLive;
      }

      if ((mask & 524288) != 0) {
         streamFormat = source.streamFormat;
      }

      if ((mask & 1048576) != 0) {
         serverTimezone = source.serverTimezone;
      }

      if ((mask & 2097152) != 0) {
         recommendationsEnabled = source.recommendationsEnabled;
      }

      if ((mask & 4194304) != 0) {
         recommendationsIntervalMinutes = source.recommendationsIntervalMinutes;
      }

      if ((mask & 8388608) != 0) {
         recommendationsLastCheckedMs = source.recommendationsLastCheckedMs;
      }

      if ((mask & 16777216) != 0) {
         recommendationGroupMode = source.recommendationGroupMode;
      }

      if ((mask & 33554432) != 0) {
         recommendationGroups = source.recommendationGroups;
      }

      if ((mask & 67108864) != 0) {
         recommendationFilter = source.recommendationFilter;
      }

      if ((mask & 134217728) != 0) {
         addonBaseUrl = source.addonBaseUrl;
      }

      if ((mask & 268435456) != 0) {
         addonCatalogId = source.addonCatalogId;
      }

      if ((mask & 536870912) != 0) {
         addonCatalogType = source.addonCatalogType;
      }

      if ((mask & 1073741824) != 0) {
         addonManifestId = source.addonManifestId;
      }

      // The trailing Object parameter is never read; going through copy means the same list
      // sharing applies.
      return source.copy(id, name, url, enabled, userAgent, useEmbeddedEpg, epgSourceId, logoSource, catchupEnabled, refreshHours, updateOnStart, xtreamServer, xtreamUsername, xtreamPassword, lastUpdatedMs, lastError, channelCount, importVod, importLive, streamFormat, serverTimezone, recommendationsEnabled, recommendationsIntervalMinutes, recommendationsLastCheckedMs, recommendationGroupMode, recommendationGroups, recommendationFilter, addonBaseUrl, addonCatalogId, addonCatalogType, addonManifestId);
   }

   @Override
   public String toString() {
      String id = this.id;
      String name = this.name;
      String url = this.url;
      boolean enabled = this.enabled;
      String userAgent = this.userAgent;
      boolean useEmbeddedEpg = this.useEmbeddedEpg;
      String epgSourceId = this.epgSourceId;
      String logoSource = this.logoSource;
      boolean catchupEnabled = this.catchupEnabled;
      Integer refreshHours = this.refreshHours;
      boolean updateOnStart = this.updateOnStart;
      String xtreamServer = this.xtreamServer;
      String xtreamUsername = this.xtreamUsername;
      String xtreamPassword = this.xtreamPassword;
      long lastUpdatedMs = this.lastUpdatedMs;
      String lastError = this.lastError;
      int channelCount = this.channelCount;
      boolean importVod = this.importVod;
      boolean importLive = this.importLive;
      String streamFormat = this.streamFormat;
      String serverTimezone = this.serverTimezone;
      boolean recommendationsEnabled = this.recommendationsEnabled;
      int recommendationsIntervalMinutes = this.recommendationsIntervalMinutes;
      long recommendationsLastCheckedMs = this.recommendationsLastCheckedMs;
      String recommendationGroupMode = this.recommendationGroupMode;
      List recommendationGroups = this.recommendationGroups;
      String recommendationFilter = this.recommendationFilter;
      String addonBaseUrl = this.addonBaseUrl;
      String addonCatalogId = this.addonCatalogId;
      String addonCatalogType = this.addonCatalogType;
      String addonManifestId = this.addonManifestId;
      // Prints every field by name in declaration order; string concatenation prints null fields
      // as "null".
      return "PlaylistSource(id=" + id + ", name=" + name + ", url=" + url + ", enabled=" + enabled + ", userAgent=" + userAgent + ", useEmbeddedEpg=" + useEmbeddedEpg + ", epgSourceId=" + epgSourceId + ", logoSource=" + logoSource + ", catchupEnabled=" + catchupEnabled + ", refreshHours=" + refreshHours + ", updateOnStart=" + updateOnStart + ", xtreamServer=" + xtreamServer + ", xtreamUsername=" + xtreamUsername + ", xtreamPassword=" + xtreamPassword + ", lastUpdatedMs=" + lastUpdatedMs + ", lastError=" + lastError + ", channelCount=" + channelCount + ", importVod=" + importVod + ", importLive=" + importLive + ", streamFormat=" + streamFormat + ", serverTimezone=" + serverTimezone + ", recommendationsEnabled=" + recommendationsEnabled + ", recommendationsIntervalMinutes=" + recommendationsIntervalMinutes + ", recommendationsLastCheckedMs=" + recommendationsLastCheckedMs + ", recommendationGroupMode=" + recommendationGroupMode + ", recommendationGroups=" + recommendationGroups + ", recommendationFilter=" + recommendationFilter + ", addonBaseUrl=" + addonBaseUrl + ", addonCatalogId=" + addonCatalogId + ", addonCatalogType=" + addonCatalogType + ", addonManifestId=" + addonManifestId + ")";
   }

   @Override
   public int hashCode() {
      // Accumulates with a multiplier of 31 over every field in declaration order, the same fields
      // equals compares, so equal instances hash alike. The four nullable fields contribute 0 when
      // null; a null in any other field throws here.
      int result = this.id.hashCode();
      result = result * 31 + this.name.hashCode();
      result = result * 31 + this.url.hashCode();
      result = result * 31 + Boolean.hashCode(this.enabled);
      result = result * 31 + this.userAgent.hashCode();
      result = result * 31 + Boolean.hashCode(this.useEmbeddedEpg);
      int fieldHash;
      if (this.epgSourceId == null) {
         fieldHash = 0;
      } else {
         fieldHash = this.epgSourceId.hashCode();
      }

      // Multiplies by 31 ahead of the next field, so the bracketed lines below equal one result *
      // 31 + hash step per field; when editing, keep exactly one multiplication per field.
      result = (result * 31 + fieldHash) * 31;
      if (this.logoSource == null) {
         fieldHash = 0;
      } else {
         fieldHash = this.logoSource.hashCode();
      }

      result = ((result + fieldHash) * 31 + Boolean.hashCode(this.catchupEnabled)) * 31;
      if (this.refreshHours == null) {
         fieldHash = 0;
      } else {
         fieldHash = this.refreshHours.hashCode();
      }

      // Folds six steps into one expression (refreshHours, updateOnStart, the three Xtream strings
      // and lastUpdatedMs) and ends with the * 31 that belongs to lastError.
      result = ((((((result + fieldHash) * 31 + Boolean.hashCode(this.updateOnStart)) * 31 + this.xtreamServer.hashCode()) * 31 + this.xtreamUsername.hashCode()) * 31 + this.xtreamPassword.hashCode()) * 31 + Long.hashCode(this.lastUpdatedMs)) * 31;
      // lastError starts at 0 and is replaced only when non-null, the same rule as the other
      // nullable fields, written differently.
      fieldHash = 0;
      if (this.lastError != null) {
         fieldHash = this.lastError.hashCode();
      }

      result = result + fieldHash;
      result = result * 31 + Integer.hashCode(this.channelCount);
      result = result * 31 + Boolean.hashCode(this.importVod);
      result = result * 31 + Boolean.hashCode(this.importLive);
      result = result * 31 + this.streamFormat.hashCode();
      result = result * 31 + this.serverTimezone.hashCode();
      result = result * 31 + Boolean.hashCode(this.recommendationsEnabled);
      result = result * 31 + Integer.hashCode(this.recommendationsIntervalMinutes);
      result = result * 31 + Long.hashCode(this.recommendationsLastCheckedMs);
      result = result * 31 + this.recommendationGroupMode.hashCode();
      result = result * 31 + this.recommendationGroups.hashCode();
      result = result * 31 + this.recommendationFilter.hashCode();
      result = result * 31 + this.addonBaseUrl.hashCode();
      result = result * 31 + this.addonCatalogId.hashCode();
      result = result * 31 + this.addonCatalogType.hashCode();
      result = result * 31 + this.addonManifestId.hashCode();
      return result;
   }

   @Override
   public boolean equals(Object other) {
      // The same reference is equal at once; anything that is not a PlaylistSource, null included,
      // is unequal. Fields are then compared in declaration order, and the first mismatch returns
      // false.
      if (this == other) {
         return true;
      } else if (!(other instanceof PlaylistSource)) {
         return false;
      } else {
         PlaylistSource that = (PlaylistSource)other;
         // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the
         // nullable fields compare without throwing; refreshHours compares by value and the list
         // element by element in order.
         if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
         } else if (this.enabled != that.enabled) {
            return false;
         } else if (!Intrinsics.areEqual(this.userAgent, that.userAgent)) {
            return false;
         } else if (this.useEmbeddedEpg != that.useEmbeddedEpg) {
            return false;
         } else if (!Intrinsics.areEqual(this.epgSourceId, that.epgSourceId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.logoSource, that.logoSource)) {
            return false;
         } else if (this.catchupEnabled != that.catchupEnabled) {
            return false;
         } else if (!Intrinsics.areEqual(this.refreshHours, that.refreshHours)) {
            return false;
         } else if (this.updateOnStart != that.updateOnStart) {
            return false;
         } else if (!Intrinsics.areEqual(this.xtreamServer, that.xtreamServer)) {
            return false;
         } else if (!Intrinsics.areEqual(this.xtreamUsername, that.xtreamUsername)) {
            return false;
         } else if (!Intrinsics.areEqual(this.xtreamPassword, that.xtreamPassword)) {
            return false;
         } else if (this.lastUpdatedMs != that.lastUpdatedMs) {
            return false;
         } else if (!Intrinsics.areEqual(this.lastError, that.lastError)) {
            return false;
         } else if (this.channelCount != that.channelCount) {
            return false;
         } else if (this.importVod != that.importVod) {
            return false;
         } else if (this.importLive != that.importLive) {
            return false;
         } else if (!Intrinsics.areEqual(this.streamFormat, that.streamFormat)) {
            return false;
         } else if (!Intrinsics.areEqual(this.serverTimezone, that.serverTimezone)) {
            return false;
         } else if (this.recommendationsEnabled != that.recommendationsEnabled) {
            return false;
         } else if (this.recommendationsIntervalMinutes != that.recommendationsIntervalMinutes) {
            return false;
         } else if (this.recommendationsLastCheckedMs != that.recommendationsLastCheckedMs) {
            return false;
         } else if (!Intrinsics.areEqual(this.recommendationGroupMode, that.recommendationGroupMode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.recommendationGroups, that.recommendationGroups)) {
            return false;
         } else if (!Intrinsics.areEqual(this.recommendationFilter, that.recommendationFilter)) {
            return false;
         } else if (!Intrinsics.areEqual(this.addonBaseUrl, that.addonBaseUrl)) {
            return false;
         } else if (!Intrinsics.areEqual(this.addonCatalogId, that.addonCatalogId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.addonCatalogType, that.addonCatalogType)) {
            return false;
         } else {
            // Reaching this line means every other field matched, so addonManifestId alone
            // decides.
            return Intrinsics.areEqual(this.addonManifestId, that.addonManifestId);
         }
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast does nothing at run time and the original throwable is thrown
      // unchanged. The RuntimeException return type lets callers write throw rethrow(e), so the
      // compiler sees that path end.
      throw (T) thrown;
   }

   /**
    * Holds no state; its methods depend only on their arguments and are reached through Companion.
    */
   public static final class XtreamUrls {
      public XtreamUrls() {
      }

      /**
       * The marker argument is ignored; Companion is built through this overload.
       */
      public XtreamUrls(DefaultConstructorMarker marker) {
         this();
      }

      public final String normalizeServerUrl(String raw) {
         String trimmed = StringsKt.trim((CharSequence) raw).toString();
         // Blank input comes back as "", which makes the build methods start with the bare path.
         if (trimmed.length() == 0) {
            return trimmed;
         } else {
            String withScheme;
            if (!StringsKt.startsWith(trimmed, "http://", true) && !StringsKt.startsWith(trimmed, "https://", true)) {
               withScheme = "http://" + trimmed;
            } else {
               withScheme = trimmed;
            }

            Object result;
            try {
               // new URI throws URISyntaxException on malformed text, such as an inner space; the
               // catch turns that into a Result failure instead of letting it propagate.
               URI uri = new URI(withScheme);
               // getHost is null when the authority cannot be parsed as a server name, for example
               // a host containing an underscore; the else branch then keeps the text.
               String host = uri.getHost();
               String normalized;
               if (host != null) {
                  String port;
                  if (uri.getPort() > 0) {
                     port = ":" + uri.getPort();
                  } else {
                     port = "";
                  }

                  String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                  normalized = scheme + "://" + host + port;
               } else {
                  // Without a parsed host, only trailing slashes are removed, and any path and
                  // query stay in the result.
                  normalized = StringsKt.trimEnd(withScheme, new char[]{'/'});
               }

               result = normalized;
            } catch (Throwable error) {
               result = ResultKt.createFailure(error);
            }

            // Falls back to the input without trailing slashes when it is not a valid URI.
            String fallback = StringsKt.trimEnd(withScheme, new char[]{'/'});
            // The no-host branch and the failure branch give the same slash-trimmed text; only a
            // parsed host reduces the address to scheme, host and port.
            if (result instanceof Result.Failure) {
               return fallback;
            } else {
               return (String)result;
            }
         }
      }

      public final Pair parseCredentials(String raw) {
         try {
            // Only text after the first '?' counts; without one, the "" default sends the method
            // to null.
            String query = StringsKt.substringAfter(raw, '?', "");
            if (query.length() == 0) {
               return null;
            } else {
               Iterable parts = (Iterable)StringsKt.split((CharSequence)query, new char[]{'&'}, false, 0);
               // Presizes the map from the number of query parts, with a floor of 16.
               int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(parts, 10)), 16);
               LinkedHashMap params = new LinkedHashMap(capacity);
               Iterator iterator = parts.iterator();

               while(iterator.hasNext()) {
                  String part = (String)iterator.next();
                  // A part without '=' becomes a key with an empty value. Keys are lowercased with
                  // Locale.ROOT, so USERNAME and Username both match, while values keep their
                  // case.
                  String key = StringsKt.substringBefore(part, '=', part).toLowerCase(Locale.ROOT);
                  // URLDecoder turns '+' into a space and %XX escapes into UTF-8 text. A malformed
                  // escape such as %zz throws IllegalArgumentException, which reaches the caller
                  // through the outer catch instead of producing null.
                  String value = URLDecoder.decode(StringsKt.substringAfter(part, '=', ""), "UTF-8");
                  Pair entry = TuplesKt.to(key, value);
                  // put overwrites, so when a key repeats, the last occurrence wins:
                  // username=a&username=b yields b.
                  params.put(entry.getFirst(), entry.getSecond());
               }

               String username = (String)params.get("username");
               String password = "";
               if (username == null) {
                  username = "";
               }

               String found = (String)params.get("password");
               if (found != null) {
                  password = found;
               }

               // Both values must be non-blank, and neither is trimmed: password=%20 decodes to a
               // single space and is rejected, while password=+a decodes to " a" and is returned
               // with its leading space.
               return !StringsKt.isBlank(username) && !StringsKt.isBlank(password) ? TuplesKt.to(username, password) : null;
            }
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }
      }
   }
}
