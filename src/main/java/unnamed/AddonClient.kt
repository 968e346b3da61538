/*
 * Fetches an addon's manifest, catalog pages, title details and stream lists with blocking HTTP
 * GETs run on the IO dispatcher. Each public suspend method builds a URL from a base address,
 * which normalizeAddonUrl can produce without a trailing slash, and passes it to requestJson.
 * requestJson turns transport, HTTP and JSON failures into AddonException. The resulting
 * JSONObject goes to the shared AddonJsonParser, and any parse failure is logged and wrapped in
 * its own AddonException. Stream requests use a second client that copies the base client's
 * settings but allows longer waits.
 */
package unnamed

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** Talks to addons over HTTP: manifests, catalogs, titles, and stream listings. */
class AddonClient {
    companion object {
        /**
         * Normalizes an addon URL: scheme defaulted to https, fragment, query and a trailing
         * /manifest.json dropped, trailing slashes trimmed. Null when the input is empty or has
         * no parseable host.
         */
        fun normalizeAddonUrl(input: String): String? {
            val trimmed = input.trim()
            // Blank or whitespace-only input yields null before any URL parsing happens.
            if (trimmed.isEmpty()) {
                return null
            }
            val withScheme = if (
                trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true)
            ) {
                trimmed
            } else {
                "https://$trimmed"
            }
            var clean = withScheme.substringBefore('#').substringBefore('?').trimEnd('/')
            if (clean.endsWith("/manifest.json", ignoreCase = true)) {
                // The slashes are trimmed a second time so that "host/a//manifest.json" also ends
                // at "host/a".
                clean = clean.dropLast("/manifest.json".length).trimEnd('/')
            }
            // OkHttp's parser serves only as a validity check here.
            val url = clean.toHttpUrlOrNull() ?: return null
            if (url.host.isBlank()) {
                return null
            }
            // The trimmed string is returned, not the parsed HttpUrl's text, so the input's own
            // spelling is kept.
            return clean
        }
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    // Stream lookups get longer read and call timeouts than the other requests.
    private val streamingClient by lazy {
        // OkHttp's newBuilder keeps the base client's connect timeout, retry and redirect
        // settings. Only the read and call limits change.
        httpClient.newBuilder()
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(100, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Network and HTTP failures from requestJson propagate unchanged. Only parser failures are
     * rewrapped with the "not a manifest" message. strict is passed through to the parser
     * untouched.
     */
    suspend fun fetchManifest(url: String, strict: Boolean = false): AddonManifest = withContext(Dispatchers.IO) {
        val json = requestJson("$url/manifest.json", "manifest")
        runCatching {
            AddonJsonParser.shared.parseManifest(json, url, strict)
        }.getOrElse {
            Log.w("AddonClient", "Unreadable manifest from $url", it)
            throw AddonException("This URL did not return an addon manifest", it)
        }
    }

    @Suppress("LongParameterList")
    suspend fun fetchCatalog(
        baseUrl: String,
        catalog: CatalogDef,
        genre: String?,
        skip: Int,
        search: String?,
    ): CatalogPage = withContext(Dispatchers.IO) {
        val url = buildCatalogUrl(baseUrl, catalog, genre, skip, search)
        val json = requestJson(url, "catalog")
        runCatching {
            AddonJsonParser.shared.parseMetaPage(json)
        }.getOrElse {
            Log.w("AddonClient", "Unreadable catalog from $url", it)
            throw AddonException("This addon's catalog answer could not be read", it)
        }
    }

    /** The full meta record of one title. */
    suspend fun fetchDetails(baseUrl: String, type: String, id: String): MetaDetails = withContext(Dispatchers.IO) {
        // The type and id are path-encoded, so an id such as "tt1:2:3" keeps its colons, while
        // spaces and other reserved characters are escaped.
        val url = "$baseUrl/meta/${encodePath(type)}/${encodePath(id)}.json"
        val json = requestJson(url, "details")
        runCatching {
            AddonJsonParser.shared.parseMetaDetails(json)
        }.getOrElse {
            Log.w("AddonClient", "Unreadable details from $url", it)
            throw AddonException("This addon's details could not be read", it)
        }
    }

    suspend fun fetchStreams(
        baseUrl: String,
        type: String,
        id: String,
    ): StreamResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/stream/${encodePath(type)}/${encodePath(id)}.json"
        val json = requestJson(url, "stream", streamingClient)
        val response = runCatching {
            AddonJsonParser.shared.parseStreams(json)
        }.getOrElse {
            Log.w("AddonClient", "Unreadable streams from $url", it)
            throw AddonException("This addon's streams could not be read", it)
        }
        // The stream count is logged only after a successful parse.
        Log.d("AddonClient", "streams $url -> ${response.streams.size}")
        response
    }

    /**
     * Extra catalog arguments (genre, search, skip) form one path segment before `.json`;
     * each value is URL-encoded with spaces as %20.
     */
    private fun buildCatalogUrl(
        baseUrl: String,
        catalog: CatalogDef,
        genre: String?,
        skip: Int,
        search: String?,
    ): String {
        // Each argument is added only when a value is present and the catalog declares support for
        // it. The order is always genre, search, then skip.
        val params = buildList {
            if (!genre.isNullOrBlank() && catalog.supportsGenre) {
                add("genre=${encodeQuery(genre)}")
            }
            if (!search.isNullOrBlank() && catalog.supportsSearch) {
                add("search=${encodeQuery(search)}")
            }
            if (skip > 0 && catalog.supportsSkip) {
                add("skip=$skip")
            }
        }
        // Example: genre "Sci Fi" and skip 20 give
        // ".../catalog/movie/top/genre=Sci%20Fi&skip=20.json". With no arguments the result is
        // ".../catalog/movie/top.json".
        val query = if (params.isEmpty()) "" else "/${params.joinToString("&")}"
        return "$baseUrl/catalog/${encodePath(catalog.type)}/${encodePath(catalog.id)}$query.json"
    }

    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun encodePath(value: String): String =
        Uri.encode(value.trim(), ":/+=")

    /** One addon GET, distinguishing "unreachable" from "reachable but wrong answer". */
    private fun requestJson(url: String, what: String, client: OkHttpClient = httpClient): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "OpenStrm")
            .build()
        return try {
            // use closes the response body on every path, including the exceptions thrown inside
            // it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw AddonException("The addon answered HTTP ${response.code}")
                }
                // A missing body becomes "" and falls into the blank-answer error.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    throw AddonException("The addon sent an empty answer")
                }
                JSONObject(body)
            }
        } catch (e: AddonException) {
            Log.w("AddonClient", "$what request failed: ${e.message} ($url)")
            throw e
        } catch (e: JSONException) {
            Log.w("AddonClient", "$what answer is not JSON: $url", e)
            throw AddonException("The addon sent a response that is not valid JSON", e)
        } catch (e: Exception) {
            Log.w("AddonClient", "$what request failed: $url", e)
            throw AddonException("Could not reach the addon", e)
        }
    }

}
