/*
 * Shows one title's detail over a screen that stays composed behind it, and turns its controls
 * into playback. ItemDetailOverlay reads saved positions from the player view model, and for a
 * series the loaded episodes. It fills DetailFrame's text column with the metadata, then either
 * one Play button or the episodes grouped by season. A single FocusRequester goes to whichever
 * control comes first, and DetailFrame keeps focus inside the overlay. formatRuntime makes the
 * hour-and-minute labels for the title and for each episode.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * A provider title's detail, over the catalogue: poster, year, runtime, rating, genre and plot,
 * then Play for a movie or the seasons and episodes of a series. Play and each episode start
 * where they were left. Back closes it.
 */
@Composable
fun ItemDetailOverlay(selection: VodItem, onClose: () -> Unit, playerViewModel: PlayerViewModel) {
    // Saved positions keyed by title or episode id. The map is empty until the flow's first value,
    // so an early press starts at 0.
    val positions by playerViewModel.playbackState.collectAsStateWithLifecycle(emptyMap())
    val series = selection.kind == VodKind.SERIES
    // Null while a series' episodes load; a movie has none to load.
    val episodes by produceState<List<EpisodeRecord>?>(if (series) null else emptyList(), selection) {
        // Runs again for each new selection. Only a series calls loadEpisodes, so a movie keeps
        // its empty list.
        if (series) value = playerViewModel.loadEpisodes(selection)
    }
    // Shared by the Play button and the first episode row; only one of them is ever composed at a
    // time.
    val firstRequester = remember { FocusRequester() }

    BackHandler { onClose() }
    // Focus moves in once the button or the first episode is there; the short wait lets it compose.
    LaunchedEffect(episodes) {
        // Keyed on episodes, so it runs again when a series' list arrives. While the episodes
        // load, no control carries the requester, and runCatching absorbs the failed request.
        delay(50)
        runCatching { firstRequester.requestFocus() }
    }

    // Per DetailFrame's 2:3 ratio, a 220 dp poster makes a 330 dp tall box.
    DetailFrame(220.dp, { PosterImage(selection) }) {
        Column(Modifier.weight(1f)) {
            LiveText(selection.title, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            // Absent parts drop out. Year 2019, a length of 5,700,000 ms and genre Drama, with no
            // rating, give "2019  ·  1h 35m  ·  Drama".
            val meta = listOfNotNull(
                selection.year?.toString(),
                formatRuntime(selection.durationMs),
                selection.rating?.takeUnless { it.isBlank() }?.formatRating(),
                selection.genre?.takeUnless { it.isBlank() },
            ).joinToString("  ·  ")
            LiveText(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            val plot = selection.plot
            // A null or blank plot shows nothing and also skips its spacer.
            if (plot != null && !plot.isBlank()) {
                Spacer(Modifier.height(12.dp))
                LiveText(plot, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, maxLines = 6)
            }
            Spacer(Modifier.height(20.dp))
            val list = episodes
            // The movie case is tested first, so a movie never reaches the loading or empty text.
            // The delegated value is copied into list so it can be smart-cast.
            when {
                !series -> CategoryChip(
                    "Play",
                    isSelected = false,
                    modifier = Modifier.width(200.dp).focusRequester(firstRequester),
                    onClick = { playerViewModel.play(selection, null, emptyList(), positions[selection.id] ?: 0L) },
                )
                list == null -> LiveText("Loading episodes\u2026", color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
                list.isEmpty() -> LiveText("No episodes", color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // groupBy keeps seasons in the order they first appear, and episodes keep
                    // their list order within each season.
                    list.groupBy { it.season }.forEach { (season, seasonEpisodes) ->
                        item(key = "season-$season") {
                            LiveText(
                                "Season $season",
                                Modifier.padding(top = 10.dp, bottom = 4.dp),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        items(seasonEpisodes, key = { it.id }) { episode ->
                            val label = listOfNotNull("E${episode.number}  ${episode.title}", formatRuntime(episode.durationMs))
                                .joinToString("  ·  ")
                            // Only the episode equal to list.first() takes the shared requester,
                            // and it sits in the first season group. Each row resumes from its own
                            // episode's saved position.
                            CategoryChip(
                                label,
                                isSelected = false,
                                modifier = if (episode == list.first()) Modifier.focusRequester(firstRequester) else Modifier,
                                onClick = {
                                    playerViewModel.play(selection, episode, emptyList(), positions[episode.id] ?: 0L)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** "1h 30m", or "45m" under an hour; null when the length is unknown. */
internal fun formatRuntime(durationMs: Long): String? {
    // Integer division drops partial minutes: 5,400,000 ms is 90 minutes, and 59,999 ms is 0.
    val minutes = durationMs / 60_000
    // Zero or negative lengths read as unknown.
    if (minutes <= 0) return null
    // 90 minutes gives "1h 30m", 120 gives "2h 0m", and 45 gives "45m".
    return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
}

/**
 * A title's detail over a screen that stays composed behind it: the poster, [posterWidth] wide,
 * beside [content]. Focus must not wander onto the screen behind, so it cannot leave the frame.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DetailFrame(posterWidth: Dp, poster: @Composable BoxScope.() -> Unit, content: @Composable RowScope.() -> Unit) {
    // focusProperties sits before focusGroup, so any move out of the group is cancelled. Padding
    // comes after background, so the background also fills the margins.
    Row(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .focusProperties { exit = { FocusRequester.Cancel } }
            .focusGroup()
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // The clip comes before the placeholder background, so the colour takes the rounded
        // corners.
        Box(
            Modifier
                .width(posterWidth)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp))
                .background(placeholderColor()),
            contentAlignment = Alignment.Center,
            content = poster,
        )
        // content runs in the RowScope, so a caller's column can take weight(1f) to fill the width
        // beside the poster.
        content()
    }
}
