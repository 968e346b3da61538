/*
 * Probes the URL via EbmlStreamProbe using the info's headers and a fixed user-agent string.
 */
package unnamed

internal suspend fun probePage(
    url: String,
    info: VodInfo
) = EbmlStreamProbe.probeAsync(
    url,
    info.headers,
    "Mozilla/5.0 (Linux; Android 12; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
)
