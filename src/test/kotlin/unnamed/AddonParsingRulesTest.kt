/*
 * Checks the parsing rules behind the addon code on literal inputs, with no server:
 * AddonJsonParser turning stream URLs and JSON rows into sources, headers and keys, manifests
 * falling back to their URL, and TextTraits and MediaTagParser reading quality, audio, size, HDR
 * tags and durations from free text. Each assertion pins one rule to a fixed output. The manifest
 * test also builds a manifest, writes it with toJson and reads it back with parseManifest.
 */
package unnamed

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the addon jobs rest on: stream URLs, manifests and quality texts. */
@RunWith(AndroidJUnit4::class)
class AddonParsingRulesTest {
    /**
     * The instance methods go through this shared parser, while parseStreamSource is called on
     * AddonJsonParser itself.
     */
    private val parser = AddonJsonParser.shared

    @Test
    fun streamUrlsYieldKeysAndHeaders() {
        // Another scheme passes through untouched.
        val magnet = AddonJsonParser.parseStreamSource("magnet:?xt=urn:btih:abc&h_Referer=x")!!
        // The h_Referer parameter stays in the URL and yields no header for a non-HTTP scheme.
        assertEquals("magnet:?xt=urn:btih:abc&h_Referer=x", magnet.url)
        assertEquals(emptyMap<String, String>(), magnet.headers)
        // An HLS URL with an embedded DASH link and a key plays the DASH link.
        val hls = AddonJsonParser.parseStreamSource("https://h.test/master.m3u8?u=https%3A%2F%2Fh.test%2Fv.mpd%3Fa%3D1&kid=k&key=v&h_=x")!!
        assertEquals("https://h.test/v.mpd?a=1", hls.url)
        assertEquals("k:v", hls.clearKey)
        assertEquals(emptyMap<String, String>(), hls.headers)
        // Without the embedded link the key is dropped; an explicit clearkey wins over kid/key.
        assertNull(AddonJsonParser.parseStreamSource("https://h.test/a.m3u8?kid=k&key=v")!!.clearKey)
        assertEquals("a:b", AddonJsonParser.parseStreamSource("https://h.test/a.mpd?clearkey=a:b&kid=k&key=v")!!.clearKey)
        // Blank input yields null rather than a source.
        assertNull(AddonJsonParser.parseStreamSource("  "))

        val stream = parser.parseStream(JSONObject("""{"url":"https:\/\/h.test\/a.mp4?h_Cookie=c",
            "behaviorHints":{"proxyHeaders":{"request":{" Range ":"bytes=0-","X-Y":" z "}}}}"""))!!
        // The proxy header named " Range " is absent from the result. The value " z " is trimmed,
        // and the h_Cookie query parameter becomes a Cookie header.
        assertEquals(mapOf("X-Y" to "z", "Cookie" to "c"), stream.headers)
        // A row with neither url, external link nor info hash is dropped.
        assertNull(parser.parseStream(JSONObject("""{"name":"empty"}""")))
        // A ytId alone becomes a YouTube watch link in externalUrl.
        assertEquals("https://www.youtube.com/watch?v=abc", parser.parseStream(JSONObject("""{"ytId":"abc"}"""))!!.externalUrl)
    }

    @Test
    fun manifestsFallBackToTheirUrl() {
        // The resource given as an object and the one given as a string both count, and the empty
        // string is dropped. The catalog without a type is dropped, and the kept catalog's name
        // falls back to its id.
        val manifest = parser.parseManifest(JSONObject("""{"resources":[{"name":"stream"},"meta",""],
            "catalogs":[{"type":"movie","id":"a","extra":[{"name":"genre","options":["X"],"isRequired":true},{"name":"skip"}]},
            {"id":"no-type"}]}"""), "https://h.test/a", false)
        assertEquals("https://h.test/a", manifest.id)
        assertEquals("https://h.test/a", manifest.name)
        assertEquals(listOf("stream", "meta"), manifest.resources)
        val catalog = manifest.catalogs.single()
        assertEquals("a", catalog.name)
        assertEquals(listOf("X"), catalog.genres)
        assertEquals(listOf("genre"), catalog.requiredExtras)
        // Genres come from the genre extra's options. requiredExtras keeps only the extras marked
        // isRequired, and supportedExtras keeps every extra name.
        assertEquals(listOf("genre", "skip"), catalog.supportedExtras)
        // The stored form reads back to the same manifest, as the addon store relies on.
        val builtIn = parser.buildManifest("https://h.test/b")
        val stored = parser.parseManifest(parser.toJson(builtIn), "https://h.test/b", true)
        assertEquals(builtIn.catalogs.map { it.id to it.requiredExtras }, stored.catalogs.map { it.id to it.requiredExtras })
        assertEquals(builtIn.resources, stored.resources)
    }

    @Test
    fun streamTextsGiveQualityAudioCodecAndSize() {
        // The parse functions live on the companion.
        val traits = TextTraits.Companion
        assertEquals("Atmos", traits.parseAudio("truehd atmos 7.1"))
        assertEquals("DTS-HD", traits.parseAudio("dts-hd ma"))
        assertEquals("DD+", traits.parseAudio("e-ac-3"))
        assertEquals("1080p", traits.parseQuality("full hd"))
        assertEquals("2160p", traits.parseQuality("movie.4k.web"))
        // Without a resolution word, quality is null.
        assertNull(traits.parseQuality("hdr"))
        // The comma is read as a decimal point and GB as 10^9 bytes: 1.5 × 1,000,000,000.
        assertEquals(1_500_000_000L, traits.parseSizeBytes("1,5 gb"))
        // MiB is counted as 10^6 bytes here, so 700 gives 700,000,000 and not 734,003,200.
        assertEquals(700_000_000L, traits.parseSizeBytes("700mib"))
        assertNull(traits.parseSizeBytes("0 gb"))
        // Null and blank texts give traits with every field null.
        assertEquals(TextTraits(null, null, null, null, null), TextTraits.fromStrings(null, " ", null))

        // The badges of the stream list.
        assertEquals("4K", MediaTagParser.getResolution("Movie", "UHD.BluRay"))
        assertEquals("DD", MediaTagParser.getAudioCodec("dd 5.1"))
        // "h.265" maps to HEVC and "10bit" to "10-bit", in the order listed.
        assertEquals(listOf("HDR10+", "REMUX", "HEVC", "10-bit"), MediaTagParser.getHdrFormats("hdr10+ remux h.265 10bit"))
        assertEquals(listOf("DV", "HDR"), MediaTagParser.getHdrFormats("DoVi HDR"))
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s. Negative input gives the two-field zero form.
        assertEquals("1:02:05", MediaTagParser.formatDuration(3_725_000))
        assertEquals("00:00", MediaTagParser.formatDuration(-1))
        // The code is trimmed and case-folded, and its region is dropped, so it matches the
        // three-letter "eng". "und" never matches, not even itself.
        assertEquals(true, MediaTagParser.languageMatches(" EN_us ", "eng"))
        assertEquals(false, MediaTagParser.languageMatches("und", "und"))
        val movie = VodItem("x:movie:1", "x", VodKind.MOVIE, "Alpha", null, null, null, null, 0, null, null, null, null, emptyMap())
        assertEquals("IPTV", MediaTagParser.getProviderLabel(movie))
        // The label is "IPTV" for a plain source id and null for an "Addon:" source.
        assertNull(MediaTagParser.getProviderLabel(movie.copy(sourceId = "Addon:cinema")))
    }
}
