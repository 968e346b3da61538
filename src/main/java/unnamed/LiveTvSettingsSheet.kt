/*
 * Shows the live-TV settings as a stack of pages. LiveTvSettingsSheet holds the stack and draws
 * only its top page, passing that page a focus requester and an open callback. The open callback
 * pushes a child page, and the child's onClose pops it. Pages are built with createSectionDefault
 * from a content lambda that receives the requester and that callback. Each page's content reads
 * view-model flows, writes back through view-model calls, and keeps its dialogs in local
 * remembered state. When a page closes, the page below gets focus back on the row that opened it.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The settings sheet: a stack of [SettingsPage]s, starting with the list of sections. Back closes
 * the top page, and on the first page closes the sheet through [onClose]. It is drawn in the saved
 * theme, so a theme change shows at once.
 */
@Composable
fun LiveTvSettingsSheet(isOpen: Boolean, onClose: () -> Unit, viewModel: SettingsViewModel) {
    // The remembered stack below is created after this return, so closing the sheet drops it from
    // composition and reopening starts again at the section list.
    if (!isOpen) return
    val theme by viewModel.themeFlow.collectAsStateWithLifecycle()
    // Keyed on the view model, so a new view model rebuilds the whole stack, sections included.
    // Only children added by open get an onClose that removes them, so the root stays and last()
    // never sees an empty list.
    val pages = remember(viewModel) { mutableStateListOf(settingsSections(viewModel)) }
    // The page closed last, whose focus key and scroll request the page below applies.
    var closed by remember { mutableStateOf<SettingsPage?>(null) }
    // Every recomposition after a push or pop reads the new top page here, and the rest of the
    // sheet follows it.
    val page = pages.last()
    // The child stores the key of the parent's focused row at the moment it opens. The effect
    // below uses that key to focus the same row when the child is popped.
    val open: (SettingsPage) -> Unit = { child ->
        child.focusKey = page.focusedKey
        child.onClose = {
            pages.remove(child)
            closed = child
        }
        pages.add(child)
    }
    // With a child open, back goes through closeSettingsPage. On the root page, back closes the
    // whole sheet.
    BackHandler { if (pages.size > 1) closeSettingsPage(page) else onClose() }
    // The theme is collected from the flow, so a theme change recomposes everything below in the
    // new colours.
    AppTheme(theme) {
        Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
            Text(
                page.name,
                color = AppTheme.colors.text,
                style = AppTheme.typography.title,
                modifier = Modifier.padding(start = SettingsDimensions.rowPadding, top = 24.dp, bottom = 8.dp),
            )
            // Each top page gets a new requester, which its content attaches to its first
            // focusable row.
            val requester = remember(page) { FocusRequester() }
            // Content reads the current page from here, which lets a page close itself, as
            // sourcePage does.
            CompositionLocalProvider(LocalSettingsPage provides page) {
                // weight(1f) gives the page content all the height left under the title.
                Box(Modifier.weight(1f).fillMaxWidth()) { page.content(requester, open) }
            }
            // Runs on the first show and on every push or pop. It reads closed and clears it, so a
            // later push finds null and focuses its first row. After a pop, from is the popped
            // child.
            LaunchedEffect(page) {
                val from = closed
                closed = null
                // Rows are not indexed lazily: a scroll request takes the page to its top, and
                // focusing the row then brings it into view.
                if (from?.scrollIndex != null) page.scrollState.scrollTo(0)
                // Example: the parent's row "Theme" was focused when the child opened. When the
                // child pops, rowRequesters["Theme"] is focused. A missing key falls back to the
                // page's first row. runCatching absorbs the failure when no row attached that
                // requester.
                val target = from?.focusKey?.let { page.rowRequesters[it] } ?: requester
                runCatching { target.requestFocus() }
            }
        }
    }
}

/**
 * Builds the root page. Its rows use the section name as key, which is what focusKey is matched
 * against, so section names must differ.
 */
private fun settingsSections(viewModel: SettingsViewModel): SettingsPage {
    // Made with the sheet, so a section keeps its scroll position and focus between visits.
    val sections = listOf(
        sourcesPage(viewModel),
        createSectionDefault("EPG sources") { first, _ -> epgContent(viewModel, first) },
        createSectionDefault("Live TV") { first, _ -> liveTvContent(viewModel, first) },
        createSectionDefault("Start screen") { first, _ -> startScreenContent(viewModel, first) },
        createSectionDefault("Theme") { first, _ -> themeContent(viewModel, first) },
        createAddonsTab(),
        createSectionDefault("Backup and restore") { first, _ -> backupContent(viewModel, first) },
        createSectionDefault("Clear data") { first, _ -> clearDataContent(viewModel, first) },
    )
    // Only the first section row carries the focus requester, so opening the sheet focuses it.
    return createSectionDefault("Settings") { focusRequester, navigate ->
        SettingsColumn {
            sections.forEachIndexed { index, section ->
                SettingsRow(
                    title = section.name,
                    modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                    key = section.name,
                    onClick = { navigate(section) },
                )
            }
        }
    }
}

/**
 * Lists the sources, then fixed rows. Keys starting with "@" mark the fixed rows, and source rows
 * use the source id. Dialog flags are remembered per visit of the page.
 */
private fun sourcesPage(viewModel: SettingsViewModel) = createSectionDefault("Playlist sources") { focusRequester, navigate ->
    val sources by viewModel.playlists.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    var m3uDialog by remember { mutableStateOf(false) }
    // The Xtream login is asked one field at a time: server, user name, then password.
    var xtreamStep by remember { mutableStateOf(0) }
    // Server and user name survive a dismissed step, so restarting the Xtream login shows the
    // earlier values. Both are cleared only after a source is added.
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var removeAll by remember { mutableStateOf(false) }
    SettingsColumn {
        // With no sources, only this note and the fixed rows show.
        if (sources.isEmpty()) {
            SettingsNote("No playlist sources yet. Add an M3U playlist or an Xtream server below.")
        }
        // The first source row takes the page's focus requester.
        sources.forEachIndexed { index, source ->
            SettingsRow(
                title = source.name,
                subtitle = describeSource(source),
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                key = source.id,
                onClick = { navigate(sourcePage(viewModel, source.id, source.name)) },
            )
        }
        SettingsHeader("Add a source")
        // When the list is empty, the M3U row takes the requester instead, so exactly one row
        // carries it either way.
        SettingsRow(
            title = "Add M3U playlist",
            modifier = if (sources.isEmpty()) Modifier.focusRequester(focusRequester) else Modifier,
            key = "@m3u",
            onClick = { m3uDialog = true },
        )
        SettingsRow(title = "Add Xtream server", key = "@xtream", onClick = { xtreamStep = 1 })
        SettingsHeader("Sync")
        SettingsNote(describeSync(status), maxLines = 3)
        // This row calls resumeSync, while the row below calls pauseSync.
        SettingsRow(title = "Refresh all sources", key = "@refresh", onClick = { viewModel.resumeSync() })
        SettingsRow(title = "Pause sync", key = "@pause", onClick = { viewModel.pauseSync() })
        // Shown only while at least one source exists.
        if (sources.isNotEmpty()) {
            SettingsRow(title = "Remove all sources", key = "@removeAll", onClick = { removeAll = true })
        }
    }
    if (m3uDialog) {
        settingsTextInputDialog(
            title = "Add M3U playlist",
            value = "",
            placeholder = "https://provider.example.com/playlist.m3u",
            confirmLabel = "Add",
            onDismiss = { m3uDialog = false },
            onConfirm = { url ->
                m3uDialog = false
                if (url.isNotBlank()) viewModel.addPlaylist(newPlaylistSource(hostOf(url), url.trim()))
            },
        )
    }
    // Step 1 to 2 needs a non-empty trimmed server, otherwise the flow ends at 0. Step 2 accepts
    // an empty user name. Step 3 adds the source with an empty URL, and the password is not
    // trimmed. Dismissing at any step returns to 0.
    when (xtreamStep) {
        1 -> settingsTextInputDialog(
            title = "Xtream server",
            value = server,
            placeholder = "http://provider.example.com:8080",
            confirmLabel = "Next",
            onDismiss = { xtreamStep = 0 },
            onConfirm = { text ->
                server = text.trim()
                xtreamStep = if (server.isEmpty()) 0 else 2
            },
        )
        2 -> settingsTextInputDialog(
            title = "User name",
            value = username,
            placeholder = "User name",
            confirmLabel = "Next",
            onDismiss = { xtreamStep = 0 },
            onConfirm = { text ->
                username = text.trim()
                xtreamStep = 3
            },
        )
        3 -> settingsTextInputDialog(
            title = "Password",
            value = "",
            placeholder = "Password",
            confirmLabel = "Add",
            onDismiss = { xtreamStep = 0 },
            onConfirm = { password ->
                xtreamStep = 0
                viewModel.addPlaylist(newPlaylistSource(hostOf(server), "", server, username, password))
                server = ""
                username = ""
            },
            password = true,
        )
    }
    // Removal runs only after confirmation, and the flag is cleared first so the dialog leaves.
    if (removeAll) {
        ConfirmDeleteDialog(
            title = "Remove all sources?",
            message = "Every playlist source and its channels are removed.",
            onDismiss = { removeAll = false },
            onConfirm = {
                removeAll = false
                viewModel.removeAllSources()
            },
            confirmLabel = "Remove all",
        )
    }
}

/** One source's page: enable, refresh, its address, rename and remove. It closes once the source is gone. */
private fun sourcePage(viewModel: SettingsViewModel, id: String, name: String) = createSectionDefault(name) { focusRequester, _ ->
    val page = LocalSettingsPage.current
    // The source is looked up by id on each emission, so edits made elsewhere show at once.
    val sources by viewModel.playlists.collectAsStateWithLifecycle()
    val source = sources.firstOrNull { it.id == id }
    var editing by remember { mutableStateOf<String?>(null) }
    var remove by remember { mutableStateOf(false) }
    // Keyed on whether the source exists, so it runs when the source disappears, for example after
    // the remove below. It closes this page, but only when it was opened inside the sheet.
    LaunchedEffect(source == null) {
        if (source == null && page != null) closeSettingsPage(page)
    }
    // A removed source draws nothing while the page closes.
    if (source == null) return@createSectionDefault
    SettingsColumn {
        SettingsNote(describeSource(source), maxLines = 3)
        // The toggle sends the inverse of the value shown at composition.
        SettingsRow(
            title = "Enabled",
            checked = source.enabled,
            modifier = Modifier.focusRequester(focusRequester),
            key = "@enabled",
            onClick = { viewModel.setSourceEnabled(id, !source.enabled) },
        )
        SettingsRow(title = "Refresh now", key = "@refresh", onClick = { viewModel.refreshSource(id) })
        SettingsRow(title = "Name", subtitle = source.name, key = "@name", onClick = { editing = "Name" })
        // Xtream sources show server, user name and password. Other sources show only their
        // playlist URL.
        if (source.hasXtreamServer) {
            SettingsRow(title = "Server", subtitle = source.xtreamServer, key = "@server", onClick = { editing = "Server" })
            SettingsRow(title = "User name", subtitle = source.xtreamUsername, key = "@user", onClick = { editing = "User name" })
            SettingsRow(title = "Password", subtitle = "••••••", key = "@password", onClick = { editing = "Password" })
        } else {
            SettingsRow(title = "Playlist URL", subtitle = source.url, key = "@url", onClick = { editing = "Playlist URL" })
        }
        SettingsRow(title = "Remove source", key = "@remove", onClick = { remove = true })
    }
    // The field name is the dialog title and also selects what to edit. "Playlist URL" reaches the
    // else branches. Password starts empty. Server and user name are trimmed, while name, password
    // and URL go to the view model as typed. The copies are taken from the source as composed.
    editing?.let { field ->
        settingsTextInputDialog(
            title = field,
            value = when (field) {
                "Name" -> source.name
                "Server" -> source.xtreamServer
                "User name" -> source.xtreamUsername
                "Password" -> ""
                else -> source.url
            },
            placeholder = field,
            confirmLabel = "Save",
            onDismiss = { editing = null },
            onConfirm = { text ->
                editing = null
                when (field) {
                    "Name" -> viewModel.setSourceName(id, text)
                    "Server" -> viewModel.updateChannelSource(source.copy(xtreamServer = text.trim()))
                    "User name" -> viewModel.updateChannelSource(source.copy(xtreamUsername = text.trim()))
                    "Password" -> viewModel.updateChannelSource(source.copy(xtreamPassword = text))
                    else -> viewModel.updateSourceUrl(id, text)
                }
            },
            password = field == "Password",
        )
    }
    // After deletePlaylist, the source drops out of the flow and the effect above closes this
    // page.
    if (remove) {
        ConfirmDeleteDialog(
            title = "Remove \"${source.name}\"?",
            message = "Its channels leave the guide. The source can be added again at any time.",
            onDismiss = { remove = false },
            onConfirm = {
                remove = false
                viewModel.deletePlaylist(id)
            },
            confirmLabel = "Remove",
        )
    }
}

/**
 * Lists the guide sources, with the first taking the requester.
 */
@Composable
private fun epgContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    val guides by viewModel.epgSources.collectAsStateWithLifecycle()
    // The guides often come after the sheet's first focus request, and no row held the focus
    // before them, so the first takes it when they show.
    LaunchedEffect(guides.isEmpty()) { if (guides.isNotEmpty()) runCatching { focusRequester.requestFocus() } }
    SettingsColumn {
        if (guides.isEmpty()) {
            SettingsNote("No guides yet. A source from an Xtream server brings its provider's guide.", maxLines = 3)
        }
        // Selecting a guide calls setGuideEnabled with true, which the closing note describes as
        // loading it again. Rows use the guide id as key.
        guides.forEachIndexed { index, guide ->
            SettingsRow(
                title = guide.name,
                subtitle = guide.url,
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                key = guide.id,
                onClick = { viewModel.setGuideEnabled(guide.id, true) },
            )
        }
        SettingsNote("Select a guide to load it again.")
    }
}

/**
 * Each row updates through a lambda that receives the stored settings, not the composed snapshot.
 * Choice rows step with next. Days ahead steps 1 to 7 and wraps: 6 % 7 + 1 = 7, then 7 % 7 + 1 =
 * 1, and a stored 0 gives 1.
 */
@Composable
private fun liveTvContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    val settings by viewModel.liveTvSettings.collectAsStateWithLifecycle()
    SettingsColumn {
        SettingsHeader("Channel list")
        SettingsRow(
            title = "Show channel numbers",
            checked = settings.showChannelNumbers,
            modifier = Modifier.focusRequester(focusRequester),
            key = "showChannelNumbers",
            onClick = { viewModel.updateSettings { it.copy(showChannelNumbers = !it.showChannelNumbers) } },
        )
        SettingsRow(
            title = "Show channel logos",
            checked = settings.showChannelLogos,
            key = "showChannelLogos",
            onClick = { viewModel.updateSettings { it.copy(showChannelLogos = !it.showChannelLogos) } },
        )
        SettingsRow(
            title = "Number channels in order",
            checked = settings.sequentialNumbers,
            key = "sequentialNumbers",
            onClick = { viewModel.updateSettings { it.copy(sequentialNumbers = !it.sequentialNumbers) } },
        )
        // The enum name is lowercased and its first letter raised, so a constant named FOO_BAR
        // would show "Foo_bar".
        SettingsRow(
            title = "Sort channels by",
            value = settings.channelSort.name.lowercase().replaceFirstChar { it.uppercase() },
            key = "channelSort",
            onClick = { viewModel.updateSettings { it.copy(channelSort = next(ChannelSort.entries, it.channelSort)) } },
        )
        SettingsRow(
            title = "Favourites group",
            checked = settings.showFavoritesGroup,
            key = "showFavoritesGroup",
            onClick = { viewModel.updateSettings { it.copy(showFavoritesGroup = !it.showFavoritesGroup) } },
        )
        SettingsRow(
            title = "Recent channels group",
            checked = settings.showRecentGroup,
            key = "showRecentGroup",
            onClick = { viewModel.updateSettings { it.copy(showRecentGroup = !it.showRecentGroup) } },
        )
        SettingsHeader("Playback")
        // Only ZapMode.ALL reads "All channels". Every other value reads "Within the group".
        SettingsRow(
            title = "Channel up and down",
            value = if (settings.zapMode == ZapMode.ALL) "All channels" else "Within the group",
            key = "zapMode",
            onClick = { viewModel.updateSettings { it.copy(zapMode = next(ZapMode.entries, it.zapMode)) } },
        )
        SettingsRow(
            title = "Reverse channel up and down",
            checked = settings.reverseZap,
            key = "reverseZap",
            onClick = { viewModel.updateSettings { it.copy(reverseZap = !it.reverseZap) } },
        )
        SettingsRow(
            title = "Play the last channel at start",
            checked = settings.autoPlayLastChannel,
            key = "autoPlayLastChannel",
            onClick = { viewModel.updateSettings { it.copy(autoPlayLastChannel = !it.autoPlayLastChannel) } },
        )
        SettingsHeader("Guide")
        SettingsRow(
            title = "24-hour clock",
            checked = settings.use24HourClock,
            key = "use24HourClock",
            onClick = { viewModel.updateSettings { it.copy(use24HourClock = !it.use24HourClock) } },
        )
        // The guide is loaded for this many days, so a change loads it again.
        SettingsRow(
            title = "Days ahead in the guide",
            value = settings.epgFutureDays.toString(),
            key = "epgFutureDays",
            onClick = { viewModel.updateThenRefresh { it.copy(epgFutureDays = it.epgFutureDays % 7 + 1) } },
        )
    }
}

/** The screens the app can start on, as the shell names them. */
private val startScreens = listOf(
    "GUIDE" to "Guide", "HOME" to "Home", "DISCOVER" to "Discover", "LIBRARY" to "Library",
    "SEARCH" to "Search", "SETTINGS" to "Settings",
)

/**
 * Rows use the shell's page id as key. Selecting one stores that id as startPage.
 */
@Composable
private fun startScreenContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    val settings by viewModel.liveTvSettings.collectAsStateWithLifecycle()
    // A value the shell does not know opens the guide.
    val current = settings.startPage.takeIf { page -> startScreens.any { it.first == page } } ?: "GUIDE"
    SettingsColumn {
        // Only the row matching current, after the fallback above, shows "Selected".
        startScreens.forEachIndexed { index, (page, label) ->
            SettingsRow(
                title = label,
                value = if (page == current) "Selected" else null,
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                key = page,
                onClick = { viewModel.updateSettings { it.copy(startPage = page) } },
            )
        }
    }
}

/**
 * Each row moves its enum setting to the next entry and wraps from the last to the first. The
 * accent dot is drawn in the accent colour of the theme in use.
 */
@Composable
private fun themeContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    val theme by viewModel.themeFlow.collectAsStateWithLifecycle()
    SettingsColumn {
        SettingsRow(
            title = "Accent colour",
            value = label(theme.accent),
            trailing = { StatusDot(filled = true, color = AppTheme.colors.accent, size = 14.dp, fillColor = AppTheme.colors.accent) },
            modifier = Modifier.focusRequester(focusRequester),
            key = "accent",
            onClick = { viewModel.setThemeAccent(next(AccentColor.entries, theme.accent)) },
        )
        SettingsRow(
            title = "Background",
            value = label(theme.background),
            key = "background",
            onClick = { viewModel.setThemeBackground(next(BackgroundStyle.entries, theme.background)) },
        )
        SettingsRow(
            title = "Text size",
            value = label(theme.fontSize),
            key = "fontSize",
            onClick = { viewModel.setFontScale(next(FontSize.entries, theme.fontSize)) },
        )
        SettingsRow(
            title = "Focus shown as",
            value = label(theme.selectionMode),
            key = "selectionMode",
            onClick = { viewModel.setSelectionMode(next(SelectionMode.entries, theme.selectionMode)) },
        )
        // Steps 0, 10, 20, 30, 40, 50, then back to 0. A value between steps is first rounded down
        // to one: 25 gives 25 / 10 * 10 + 10 = 30, and 50 gives 60 % 60 = 0.
        SettingsRow(
            title = "Panel transparency",
            value = "${theme.uiTransparency} %",
            key = "transparency",
            onClick = { viewModel.setUiTransparency((theme.uiTransparency / 10 * 10 + 10) % 60) },
        )
    }
}

/**
 * Backs up and lists backup files. Selecting a file asks before restoring it.
 */
@Composable
private fun backupContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    val message by viewModel.message.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val refreshCount by viewModel.refreshCount.collectAsStateWithLifecycle()
    // The file list is read again only when refreshCount changes, not on every recomposition.
    val backups = remember(refreshCount) { viewModel.playlistsSnapshot() }
    var restore by remember { mutableStateOf<File?>(null) }
    SettingsColumn {
        // While busy, the title shows "Working…", but the row still calls backupNow.
        SettingsRow(
            title = if (busy) "Working…" else "Back up now",
            subtitle = "Theme, layout and live-TV settings",
            modifier = Modifier.focusRequester(focusRequester),
            key = "@backup",
            onClick = { viewModel.backupNow() },
        )
        // The last view-model message, if any, shows under the button.
        message?.let { SettingsNote(it, maxLines = 4) }
        SettingsHeader("Backups")
        if (backups.isEmpty()) {
            SettingsNote("No backups yet.")
        }
        // Each backup is shown with its modified time in the default locale's date-time format and
        // its size from formatBytes. Rows use the file name as key.
        backups.forEach { file ->
            SettingsRow(
                title = file.name,
                subtitle = DateFormat.getDateTimeInstance().format(Date(file.lastModified())),
                value = viewModel.formatBytes(file.length()),
                key = file.name,
                onClick = { restore = file },
            )
        }
    }
    // Restoring runs only after confirmation, with the chosen file.
    restore?.let { file ->
        ConfirmDeleteDialog(
            title = "Restore ${file.name}?",
            message = "The theme, layout and live-TV settings are replaced by the ones in this backup.",
            onDismiss = { restore = null },
            onConfirm = {
                restore = null
                viewModel.restoreBackup(file)
            },
            confirmLabel = "Restore",
        )
    }
}

/**
 * Each row arms a confirmation for one clear action. Nothing is cleared until the dialog confirms.
 */
@Composable
private fun clearDataContent(viewModel: SettingsViewModel, focusRequester: FocusRequester) {
    // The list is rebuilt each composition from bound view-model references. The label is both the
    // row key and the text.
    val actions = listOf(
        "Favourites" to viewModel::clearFavorites,
        "Recent channels" to viewModel::clearRecents,
        "Watch history" to viewModel::clearHistory,
        "Watch progress" to viewModel::clearWatchProgress,
        "Reminders" to viewModel::clearReminders,
        "Search history" to viewModel::clearSearchHistory,
        "Guide cache" to viewModel::clearEpgCache,
        "All data" to viewModel::clearAllData,
    )
    // Holds the armed label and action. Typed as returning Any so that actions with different
    // return types fit.
    var pending by remember { mutableStateOf<Pair<String, () -> Any>?>(null) }
    // The label last cleared. Its note stays until the page leaves composition.
    var done by remember { mutableStateOf<String?>(null) }
    SettingsColumn {
        actions.forEachIndexed { index, action ->
            SettingsRow(
                title = "Clear ${action.first.lowercase()}",
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                key = action.first,
                onClick = { pending = action },
            )
        }
        done?.let { SettingsNote("Cleared ${it.lowercase()}.") }
    }
    // The pending pair is cleared before the action runs, so the dialog closes even if the action
    // takes a while.
    pending?.let { (label, clear) ->
        ConfirmDeleteDialog(
            title = "Clear ${label.lowercase()}?",
            message = "This cannot be undone.",
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                clear()
                done = label
            },
            confirmLabel = "Clear",
        )
    }
}

/**
 * Returns the entry after current and wraps from the last to the first. Example: with [A, B, C], C
 * gives (2 + 1) % 3 = 0, which is A. A value not in the list has index -1, so it gives the first
 * entry.
 */
private fun <T> next(values: List<T>, current: T): T = values[(values.indexOf(current) + 1) % values.size]

/**
 * Example: a constant named LARGE gives "Large".
 */
private fun label(value: Enum<*>): String = value.name.lowercase().replaceFirstChar { it.uppercase() }

private fun hostOf(url: String): String = Uri.parse(url.trim()).host ?: url.trim()

/**
 * Checked in order: a disabled source reads "off" even with an error. A positive lastUpdatedMs
 * means at least one sync finished, so the channel count is shown. Example: "M3U · 120 channels".
 */
private fun describeSource(source: PlaylistSource): String {
    val kind = if (source.hasXtreamServer) "Xtream" else "M3U"
    val state = when {
        !source.enabled -> "off"
        source.lastError != null -> "error: ${source.lastError}"
        source.lastUpdatedMs > 0 -> "${source.channelCount} channels"
        else -> "not synced yet"
    }
    return "$kind · $state"
}

/**
 * Checked in order: no status, running, paused, error, then the finished time in the short time
 * format.
 */
private fun describeSync(status: SyncStatus?): String = when {
    status == null -> "Not synced since the app started."
    status.running -> "Syncing ${status.sources} sources…"
    status.paused -> "Sync paused. ${status.channels} channels."
    status.error != null -> "Last sync failed: ${status.error}"
    else -> "${status.channels} channels, synced at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(status.finishedAt))}."
}
