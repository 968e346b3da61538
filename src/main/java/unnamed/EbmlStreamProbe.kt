/*
 * Probes a remote Matroska or WebM file over HTTP range requests. It looks for the case where the
 * Cues element is reachable only through chained SeekHeads, and then returns two BytePatch values
 * that make the first SeekHead point at Cues directly. extractInitData reads the first 96 KiB,
 * checks the EBML header and the Segment, and scans top-level elements up to the first Cluster for
 * a SeekHead entry that refers to another SeekHead. It follows that chain with 512 KiB range
 * fetches until some SeekHead lists Cues. The patches overwrite that first entry's SeekID and
 * SeekPosition in place, and any failure yields null.
 */
package unnamed

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object EbmlStreamProbe {
    /**
     * One range fetch: the bytes actually read, plus the file size from Content-Range, or -1 when
     * it is unknown.
     */
    private class RangeResponse(val data: ByteArray, val totalSize: Long)

    /**
     * Parsed element header; headerLength covers the ID and size vints together, and size is -1
     * for the all-ones unknown-size encoding.
     */
    private class EbmlElement(
        val id: Long,
        val headerLength: Long,
        val size: Long
    )

    /**
     * One Seek entry: the target ID and its SeekPosition value, with the offsets and byte lengths
     * of both fields in the buffer they came from, so they can be overwritten in place.
     */
    private class ElementRecord(
        val elementId: Long,
        val position: Long,
        val idLength: Int,
        val value: Long,
        val valuePosition: Long,
        val valueLength: Int
    )

    /**
     * Everything from the EBML header to the first Cluster must fit in this first read, or the
     * scan stops early.
     */
    private const val initialRangeBytes = 98_304
    private const val seekHeadRangeBytes = 524_288
    /**
     * Caps the SeekHead hops followed after the first one, so a chain costs at most four extra
     * range requests.
     */
    private const val maxCuesProbeFollowDepth = 4

    private const val connectTimeoutSeconds = 4L
    private const val readTimeoutSeconds = 6L

    /**
     * Shared, lazily built client with short timeouts; plain and HTTPS redirects are both
     * followed, so range requests reach the final host.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    // HLS/DASH and common non-Matroska containers are rejected; unknown extensions are treated as possible Matroska.
    fun isMatroskaUrl(url: String): Boolean {
        // Query and fragment are dropped and the rest is lowercased, so "a.MKV?t=1" is checked as
        // "a.mkv" and gives true.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        // "m3u8" is matched anywhere in the path, not only as an extension.
        if (path.contains("m3u8") || path.endsWith(".mpd")) return false
        if (path.endsWith(".mkv") ||
            path.endsWith(".mk3d") ||
            path.endsWith(".webm")
        ) return true
        // Anything not in this list, including a path with no extension, counts as possible
        // Matroska.
        return !(path.endsWith(".mp4") ||
            path.endsWith(".m4v") ||
            path.endsWith(".mov") ||
            path.endsWith(".avi") ||
            path.endsWith(".ts") ||
            path.endsWith(".m2ts") ||
            path.endsWith(".flv") ||
            path.endsWith(".mpg") ||
            path.endsWith(".mpeg"))
    }

    /**
     * Runs the blocking network and parse work on the IO dispatcher; any exception, such as a
     * timeout or an index past a buffer's end, becomes null just like a failed probe.
     */
    suspend fun probeAsync(url: String, headers: Map<String, String>, fallbackUserAgent: String): List<BytePatch>? = withContext(Dispatchers.IO) {
        runCatching { extractInitData(url, headers, fallbackUserAgent) }.getOrNull()
    }

    /**
     * The first fetch starts at file offset 0, so offsets in its buffer equal file offsets, which
     * the patches rely on.
     */
    private fun extractInitData(url: String, headers: Map<String, String>, fallbackUserAgent: String): List<BytePatch>? {
        val head = fetchRange(url, headers, fallbackUserAgent, start = 0L, length = initialRangeBytes) ?: return null
        val data = head.data
        // Too short to hold an EBML header plus a Segment header.
        if (data.size < 16) return null
        // EBML header ID
        if (readVintValue(data, 0) != 0x1A45_DFA3L) return null

        val headerElement = readElement(data, 0) ?: return null
        if (headerElement.size < 0) return null
        val afterHeader = headerElement.headerLength + headerElement.size
        // Twelve bytes leave room for a Segment header with a 4-byte ID and an 8-byte size vint.
        if (afterHeader < 0 || afterHeader + 12 > data.size) return null

        val segmentHeader = readElement(data, afterHeader.toInt()) ?: return null
        // Segment ID
        if (segmentHeader.id != 0x1853_8067L) return null
        // Only the Segment header length is used, so an unknown-size Segment is accepted;
        // SeekPosition values are relative to this offset.
        val segmentPayloadStart = afterHeader + segmentHeader.headerLength
        val totalSize = head.totalSize

        var cuePosition = -1L
        var cuesIdDescriptor: ElementRecord? = null

        // Walks the Segment's top-level children in order, skipping each payload by its declared
        // size.
        var cursor = segmentPayloadStart
        while (cursor + 2 <= data.size) {
            val element = readElement(data, cursor.toInt()) ?: break
            // An unknown-size element cannot be skipped, so the scan ends there.
            if (element.size < 0) break
            // Stop at the first Cluster
            if (element.id == 0x1F43_B675L) break

            val payloadStart = cursor + element.headerLength
            val payloadEnd = payloadStart + element.size
            // An element running past the bytes already fetched ends the scan instead of
            // triggering another fetch.
            if (payloadEnd > data.size) break

            // SeekHead
            if (element.id == 0x114D_9B74L) {
                val records = parseSeekHead(
                    data = data,
                    start = payloadStart.toInt(),
                    end = payloadEnd.toInt(),
                    baseOffset = 0L
                )
                // Cues are already indexed
                if (records.any { it.elementId == 0x1C53_BB6BL }) return null

                // Entry pointing to a further SeekHead
                val seekHeadRecord = records.firstOrNull { it.elementId == 0x114D_9B74L && it.idLength == 4 }
                // Only the first SeekHead-to-SeekHead entry with a 4-byte SeekID is kept, because
                // the patch writes the 4-byte Cues ID over that field without changing its length.
                if (seekHeadRecord != null && seekHeadRecord.value > 0L && cuesIdDescriptor == null) {
                    // Example: a Segment payload at byte 52 and a SeekPosition of 4000 give a
                    // fetch offset of 4052.
                    cuePosition = segmentPayloadStart + seekHeadRecord.value
                    cuesIdDescriptor = seekHeadRecord
                }
            }

            cursor = payloadEnd
        }

        // Without a chained SeekHead entry there is nothing to rewrite.
        if (cuesIdDescriptor == null) return null
        val visitedPositions = HashSet<Long>()
        var followDepth = 0
        var currentCues = cuePosition
        var resolvedCues: ElementRecord? = null

        // Reaching the depth limit leaves resolvedCues null, so the probe returns null.
        while (currentCues > 0L && followDepth < maxCuesProbeFollowDepth) {
            // A repeated offset means the SeekHeads form a loop.
            if (!visitedPositions.add(currentCues)) return null
            // Offsets at or past a known file size are rejected; when the size is -1 this check is
            // skipped.
            if (totalSize > 0L && currentCues >= totalSize) return null

            val seekHeadResp = fetchRange(
                url = url,
                headers = headers,
                fallbackUserAgent = fallbackUserAgent,
                start = currentCues,
                length = seekHeadRangeBytes
            ) ?: return null
            val seekData = seekHeadResp.data
            val seekHeader = readElement(seekData, 0) ?: return null
            // Each hop must land exactly on a SeekHead of known size that fits in the fetched
            // chunk.
            if (seekHeader.id != 0x114D_9B74L || seekHeader.size < 0) return null

            val seekEnd = seekHeader.headerLength + seekHeader.size
            if (seekEnd > seekData.size) return null

            val records = parseSeekHead(
                data = seekData,
                start = seekHeader.headerLength.toInt(),
                end = seekEnd.toInt(),
                baseOffset = 0L
            )

            val cuesRecord = records.firstOrNull { it.elementId == 0x1C53_BB6BL }
            if (cuesRecord != null) {
                resolvedCues = cuesRecord
                break
            }

            // A follow-up entry is taken whatever its SeekID length, since it is only read, never
            // patched.
            val followUp = records.firstOrNull { it.elementId == 0x114D_9B74L && it.value > 0L } ?: return null
            currentCues = segmentPayloadStart + followUp.value
            followDepth++
        }

        // The Cues element itself is not fetched; only its offset is checked against the file
        // size.
        val cuesRecord = resolvedCues ?: return null
        if (cuesRecord.value <= 0L) return null
        if (totalSize > 0L && segmentPayloadStart + cuesRecord.value >= totalSize) return null

        // The new SeekPosition must fit the existing field width; a 2-byte field holds at most
        // 65535, so a larger offset gives null rather than resizing the entry.
        val cuePositionField = toBytes(cuesRecord.value, cuesIdDescriptor.valueLength) ?: return null
        // Rewrite the first SeekHead entry so that it points straight at the Cues element
        return listOf(
            BytePatch(cuesIdDescriptor.position, byteArrayOf(0x1C, 0x53, 0xBB.toByte(), 0x6B)),
            BytePatch(cuesIdDescriptor.valuePosition, cuePositionField)
        )
    }

    private fun fetchRange(url: String, headers: Map<String, String>, fallbackUserAgent: String, start: Long, length: Int): RangeResponse? {
        // For start 0 and length 98304 the header is "bytes=0-98303"; User-Agent comes from the
        // caller's map, matched case-insensitively, or else from the fallback.
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Range", "bytes=$start-${start + length - 1}")
            .header(
                "User-Agent",
                headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value ?: fallbackUserAgent
            )

        headers.forEach { (key, value) ->
            if (!key.equals("User-Agent", ignoreCase = true)) {
                requestBuilder.header(key, value)
            }
        }

        // Any non-2xx status gives null; a 200 reply carrying the whole file still works, because
        // at most length bytes are read.
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val bytes = body.byteStream()
            val output = ByteArray(length)
            var read = 0
            while (read < length) {
                val chunk = bytes.read(output, read, length - read)
                // End of stream stops the read, so the result may be shorter than requested.
                if (chunk <= 0) break
                read += chunk
            }
            if (read == 0) return null

            // The size after the slash: "bytes 0-98303/1048576" gives 1048576, while "*" or a
            // missing header gives -1.
            val totalSize = response.header("Content-Range")
                ?.substringAfter('/')
                ?.trim()
                ?.toLongOrNull()
                ?: -1L

            return RangeResponse(output.copyOf(read), totalSize)
        }
    }

    /**
     * Collects Seek entries between start and end; a malformed or overrunning element stops the
     * walk but keeps entries already found. Recorded positions are baseOffset plus the index in
     * data.
     */
    private fun parseSeekHead(data: ByteArray, start: Int, end: Int, baseOffset: Long): List<ElementRecord> {
        val records = mutableListOf<ElementRecord>()
        var cursor = start
        while (cursor + 2 <= end) {
            val seekHeader = readElement(data, cursor) ?: break
            if (seekHeader.size < 0) break

            val seekBodyStart = cursor + seekHeader.headerLength
            val seekBodyEnd = seekBodyStart + seekHeader.size
            if (seekBodyEnd > end) break

            // Seek entry
            if (seekHeader.id == 0x4DBBL) {
                // Sentinel defaults let an entry lacking SeekID or SeekPosition be dropped; a
                // repeated field overwrites the earlier one.
                var valueId = 0L
                var valueIdLength = 0
                var idPosition = -1L
                var valuePosition = -1L
                var valuePositionLength = 0
                var position = -1L

                var inner = seekBodyStart.toInt()
                while (inner + 2 <= seekBodyEnd) {
                    val fieldHeader = readElement(data, inner) ?: break
                    if (fieldHeader.size < 0) break

                    val fieldPayloadStart = inner + fieldHeader.headerLength
                    val fieldPayloadEnd = fieldPayloadStart + fieldHeader.size
                    if (fieldPayloadEnd > seekBodyEnd) break

                    when (fieldHeader.id) {
                        // SeekID
                        0x53ABL -> {
                            // Read as a vint with its marker bits kept, to match the ID constants;
                            // its length is the field's payload size.
                            valueId = readVintValue(data, fieldPayloadStart.toInt())
                            valueIdLength = fieldHeader.size.toInt()
                            idPosition = baseOffset + fieldPayloadStart
                        }

                        // SeekPosition
                        0x53ACL -> {
                            // SeekPosition is a plain big-endian unsigned integer as wide as the
                            // field.
                            position = readFixedUInt(data, fieldPayloadStart.toInt(), fieldHeader.size.toInt())
                            valuePosition = baseOffset + fieldPayloadStart
                            valuePositionLength = fieldHeader.size.toInt()
                        }
                    }

                    inner = fieldPayloadEnd.toInt()
                }

                if (idPosition >= 0L && valuePosition >= 0L) {
                    records += ElementRecord(
                        elementId = valueId,
                        position = idPosition,
                        idLength = valueIdLength,
                        value = position,
                        valuePosition = valuePosition,
                        valueLength = valuePositionLength
                    )
                }
            }

            cursor = seekBodyEnd.toInt()
        }

        return records
    }

    /**
     * The ID vint may be at most 4 bytes, and at least one byte must follow it for the size vint;
     * null if either runs past data.
     */
    private fun readElement(data: ByteArray, offset: Int): EbmlElement? {
        if (offset < 0 || offset + 2 > data.size) return null
        val idByte = data[offset].toInt() and 0xFF
        val idLength = vintLength(idByte)
        if (idLength > 4 || offset + idLength >= data.size) return null
        val id = readVintValue(data, offset)

        val sizeOffset = offset + idLength
        val sizeByte = data[sizeOffset].toInt() and 0xFF
        val sizeLength = vintLength(sizeByte)
        if (sizeLength > 8 || sizeOffset + sizeLength > data.size) return null
        // The size may be -1 for unknown; each caller checks this itself.
        val size = readElementSize(data, sizeOffset)
        return EbmlElement(
            id = id,
            headerLength = (idLength + sizeLength).toLong(),
            size = size
        )
    }

    private fun readElementSize(data: ByteArray, offset: Int): Long {
        val first = data[offset].toInt() and 0xFF
        val length = vintLength(first)
        if (length > 8 || offset + length > data.size) return -1L
        // Clears the length-marker bit: the single byte 0x81 has length 1 and value 0x81 and 0x7F
        // = 1.
        var value = (first and (0xFF ushr length)).toLong()
        for (index in 1 until length) {
            value = (value shl 8) or (data[offset + index].toLong() and 0xFFL)
        }
        // All value bits set means "unknown size"
        val unknown = (1L shl (7 * length)) - 1L
        // For length 1 the unknown pattern is 0x7F, so the byte 0xFF decodes to -1.
        return if (value == unknown) -1L else value
    }

    /**
     * Unlike readElementSize, this keeps the marker bits, so bytes 1A 45 DF A3 give 0x1A45DFA3;
     * the read is clamped to the bytes left in data.
     */
    private fun readVintValue(data: ByteArray, offset: Int): Long {
        val length = vintLength(data[offset].toInt() and 0xFF)
        val clamped = length.coerceAtMost(data.size - offset)
        var value = 0L
        for (index in 0 until clamped) {
            value = (value shl 8) or (data[offset + index].toLong() and 0xFFL)
        }
        return value
    }

    /**
     * Big-endian read; a field longer than 8 bytes contributes only its first 8.
     */
    private fun readFixedUInt(data: ByteArray, offset: Int, length: Int): Long {
        val clamped = length.coerceAtMost(8)
        var value = 0L
        for (index in 0 until clamped) {
            value = (value shl 8) or (data[offset + index].toLong() and 0xFFL)
        }
        return value
    }

    /**
     * The length is the position of the first set bit: for 0x1A that bit is at mask 0x10, giving
     * 4.
     */
    private fun vintLength(firstByte: Int): Int {
        var mask = 0x80
        for (length in 1..8) {
            if ((firstByte and mask) != 0) return length
            mask = mask shr 1
        }
        // A zero first byte has no marker bit and is treated as length 8.
        return 8
    }

    /**
     * Big-endian encoding into exactly byteLength bytes: 0x1234 with length 2 gives 12 34.
     */
    private fun toBytes(value: Long, byteLength: Int): ByteArray? {
        if (byteLength <= 0 || byteLength > 8) return null
        // Returns null when the value needs more bytes, as 0x10000 does in 2 bytes.
        if (byteLength < 8 && (value ushr (byteLength * 8)) != 0L) return null
        return ByteArray(byteLength) { index ->
            val shift = (byteLength - 1 - index) * 8
            ((value ushr shift) and 0xFF).toByte()
        }
    }
}
