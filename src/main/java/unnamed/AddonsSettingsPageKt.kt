package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The settings tab for the addons. */
fun createAddonsTab(): SettingsPage =
    createSectionDefault(name = "Addons", content = SettingsPlaceholders.addonsTabContent)

/** Settings page for the addon at [url], titled [title]. */
fun addonPage(viewModel: AddonViewModel, url: String, title: String): SettingsPage =
    createSectionDefault(
        name = title,
        content = { focusRequester: FocusRequester, navigate: (SettingsPage) -> Unit ->
            addonsSettingsContent(viewModel, url, focusRequester, navigate)
        },
    )

/**
 * Content of an addon's settings page: its details, the URL edit dialog and the delete confirmation.
 * The page closes itself once the selected addon is gone.
 */
@Composable
internal fun addonsSettingsContent(
    viewModel: AddonViewModel,
    initialUrl: String,
    focusRequester: FocusRequester,
    navigate: (SettingsPage) -> Unit,
) {
    // Null when no page is provided; closing the page and moving focus are then skipped.
    val page: SettingsPage? = LocalSettingsPage.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val addons: State<List<Addon>> = viewModel.addons.collectAsStateWithLifecycle()
    // Url of the addon shown; follows a saved URL edit.
    val selectedUrl: MutableState<String> = remember { mutableStateOf(initialUrl) }
    // Set once the page has been closed, so it is not closed twice.
    val pageClosed: MutableState<Boolean> = remember { mutableStateOf(false) }
    val editing: MutableState<Boolean> = remember { mutableStateOf(false) }
    val deleteConfirm: MutableState<Boolean> = remember { mutableStateOf(false) }
    val saving: MutableState<Boolean> = remember { mutableStateOf(false) }
    val editError: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    // Falls back to the view model's current value, which can be newer than the collected list,
    // for example right after a saved URL edit changes selectedUrl.
    val addon: Addon? = addons.value.firstOrNull { it.url == selectedUrl.value }
        ?: viewModel.addons.value.firstOrNull { it.url == selectedUrl.value }
    // Reruns whenever the selected url or the list changes, so a removed addon closes the page.
    LaunchedEffect(selectedUrl.value, addons.value) {
        AddonAddedCheck(viewModel, addon, page, selectedUrl, pageClosed)
    }
    // Nothing is drawn while the addon is missing; the effect above closes the page.
    if (addon == null) {
        return
    }
    SettingsColumn {
        addonDetailsContent(addon, focusRequester, viewModel, editError, editing, deleteConfirm)
    }
    if (editing.value) {
        settingsTextInputDialog(
            title = "Edit addon URL",
            value = addon.url,
            placeholder = "https://addon.example.com/manifest.json",
            confirmLabel = "Save",
            onDismiss = {
                if (!saving.value) {
                    // Dismissing is ignored while a save runs, so its result always lands in an
                    // open editor.
                    editing.value = false
                    editError.value = null
                }
            },
            onConfirm = { text ->
                submitUrlEdit(scope, saving, editError, viewModel, addon, page, editing, selectedUrl, text)
            },
            error = editError.value,
            busy = saving.value,
        )
    }
    if (deleteConfirm.value) {
        ConfirmDeleteDialog(
            title = "Delete \"${addon.name}\"?",
            message = "Its catalogs, metadata and stream links leave Discover. Your playlists and other addons stay as they are; the addon can be added again by URL at any time.",
            onDismiss = { hideDeleteConfirm(deleteConfirm) },
            onConfirm = { confirmDelete(page, addon, viewModel, deleteConfirm, pageClosed, addons) },
        )
    }
}

/** Starts saving [url] as the addon's new address, unless a save is already running. */
private fun submitUrlEdit(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editError: MutableState<String?>,
    viewModel: AddonViewModel,
    addon: Addon,
    page: SettingsPage?,
    editing: MutableState<Boolean>,
    selectedUrl: MutableState<String>,
    url: String,
) {
    // Rejects a second confirm while a save runs; saving is set before launching so two quick
    // confirms start only one save.
    if (saving.value) {
        return
    }
    saving.value = true
    editError.value = null
    scope.launch {
        AddonSaveAction(viewModel, addon, url, page, saving, editError, editing, selectedUrl)
    }
}

/** Flips the addon's enabled flag. */
private fun enableAddon(viewModel: AddonViewModel, addon: Addon) {
    viewModel.toggleEnabled(addon)
}

private fun hideDeleteConfirm(deleteConfirm: MutableState<Boolean>) {
    updateDeleteConfirm(deleteConfirm, false)
}

/** Body of the addon page: logo, manifest summary, enable toggle and, for added addons, edit and delete. */
@Composable
private fun addonDetailsContent(
    addon: Addon,
    focusRequester: FocusRequester,
    viewModel: AddonViewModel,
    editError: MutableState<String?>,
    editing: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>,
) {
    // A blank logo counts as none, so neither the image nor its spacer is shown.
    val logo: String? = addon.manifest?.logo?.takeUnless { it.isBlank() }
    if (logo != null) {
        AsyncImage(
            model = logo,
            contentDescription = null,
            modifier = Modifier
                .padding(start = SettingsDimensions.rowPadding + SettingsDimensions.iconGap, top = 12.dp)
                .size(56.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(8.dp))
    }
    SettingsNote(describeAddon(addon), maxLines = 2)
    val description: String? = addon.manifest?.description?.takeUnless { it.isBlank() }
    if (description != null) {
        SettingsNote(description, maxLines = 4)
    }
    val error: String? = addon.error?.takeUnless { it.isBlank() }
    if (error != null) {
        SettingsNote("Could not load manifest: $error", maxLines = 3)
    }
    // Fixed rows use '@' keys; other focus keys set on this page are addon URLs or "@add".
    SettingsRow(
        title = "Enable addon",
        checked = addon.enabled,
        modifier = Modifier.focusRequester(focusRequester),
        key = "@enable",
        onClick = { enableAddon(viewModel, addon) },
    )
    // Shown whenever error is non-null, even a blank one whose note above is hidden.
    if (addon.error != null) {
        SettingsRow(title = "Reload manifest", key = "@retry", onClick = { viewModel.refreshAddons() })
    }
    // Built-in addons keep their address, so edit and delete are offered only for added ones.
    if (!addon.preinstalled) {
        SettingsHeader("Address")
        SettingsRow(
            title = "Edit addon URL",
            subtitle = addon.url,
            key = "@edit",
            onClick = { openEditDialog(editError, editing) },
        )
        SettingsRow(title = "Delete addon", key = "@delete", onClick = { showDeleteConfirm(deleteConfirm) })
        SettingsNote(
            "Changing the URL reloads the addon's manifest; its catalogs and metadata then come from the new address. Deleting removes them from Discover until you add it again.",
            maxLines = 4,
        )
    } else {
        SettingsNote(
            "This addon ships with the app and keeps its own address. It can be turned off, but not removed or edited.",
            maxLines = 3,
        )
    }
}

/** Closes the confirmation, moves focus to a neighbouring row, removes [addon] and closes the page. */
private fun confirmDelete(
    page: SettingsPage?,
    addon: Addon,
    viewModel: AddonViewModel,
    deleteConfirm: MutableState<Boolean>,
    pageClosed: MutableState<Boolean>,
    addons: State<List<Addon>>,
) {
    updateDeleteConfirm(deleteConfirm, false)
    // Set before removal so the effect, rerun by the list change, does not close the page a second
    // time.
    pageClosed.value = true
    page?.setScrollIndex(0)
    // Picked before removal, since it needs the deleted addon's position in the list.
    page?.setFocusKey(pickReplacementName(addons.value, addon.url))
    viewModel.removeAddon(addon)
    if (page != null) {
        closeSettingsPage(page)
    }
}

/**
 * Row key to focus once the addon at [deletedName] is removed: the url of the addon that takes its place,
 * else of the last remaining one, else the add entry.
 */
private fun pickReplacementName(addons: List<Addon>, deletedName: String): String {
    val index = addons.indexOfFirst { it.url == deletedName }
    val remaining = addons.filter { it.url != deletedName }
    // An unknown url gives index -1, which also falls through to the last remaining addon.
    return remaining.getOrNull(index)?.url ?: remaining.lastOrNull()?.url ?: "@add"
}

private fun showDeleteConfirm(deleteConfirm: MutableState<Boolean>) {
    updateDeleteConfirm(deleteConfirm, true)
}

/** One-line manifest summary: the version and the manifest's two labels, joined by dots. */
internal fun describeAddon(addon: Addon): String {
    val manifest = addon.manifest ?: return "Manifest not loaded"
    val version: String? = manifest.version?.takeUnless { it.isBlank() }?.let { "v$it" }
    // "none" marks a missing tag and is dropped like a blank version.
    val primary: String? = manifest.primaryTag.takeUnless { it == "none" }
    val secondary: String? = manifest.secondaryTag.takeUnless { it == "none" }
    // Example: version "1.2", tags "movie" and "none" give "v1.2 · movie"; with nothing present
    // the result is empty.
    return listOfNotNull(version, primary, secondary).joinToString(" · ")
}

/** Opens the URL editor with no error shown. */
private fun openEditDialog(editError: MutableState<String?>, editing: MutableState<Boolean>) {
    editError.value = null
    editing.value = true
}

private fun updateDeleteConfirm(state: MutableState<Boolean>, deleted: Boolean) {
    state.value = deleted
}

/** Small status dot, filled when [filled], in the highlight colour when [highlighted]. */
@Composable
fun AddonStatusCircle(filled: Boolean, highlighted: Boolean) {
    val color: Color = if (highlighted) {
        AppTheme.colors.statusHighlight
    } else {
        AppTheme.colors.statusNormal
    }
    if (filled) {
        StatusDot(filled = true, color = color, size = SettingsDimensions.statusDotSize, fillColor = color)
    } else {
        StatusDot(filled = false, color = color, size = SettingsDimensions.statusDotSize)
    }
}

/**
 * The addons tab: the installed addons, each opening its own page through [onAction], and the
 * "Add addon by URL" entry with its dialog. The first row takes [focusRequester].
 */
@Composable
internal fun addonsSettingsPage(focusRequester: FocusRequester, onAction: (SettingsPage) -> Unit) {
    val viewModel: AddonViewModel = hiltViewModel()
    val addons by viewModel.addons.collectAsStateWithLifecycle()
    val isAdding by viewModel.isAdding.collectAsStateWithLifecycle()
    val message by viewModel.errorStateFlow.collectAsStateWithLifecycle()
    var urlFieldVisible by remember { mutableStateOf(false) }
    SettingsColumn {
        SettingsHeader("Installed addons")
        if (addons.isEmpty()) {
            SettingsNote("No addons installed yet. Add one by URL below.")
        }
        addons.forEachIndexed { index, addon ->
            SettingsRow(
                title = addon.name,
                subtitle = describeAddon(addon),
                trailing = { focused -> AddonStatusCircle(filled = addon.isReady, highlighted = focused) },
                // Only the first row carries the page's requester.
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                key = addon.id,
                onClick = { onAction(addonPage(viewModel, addon.url, addon.name)) },
            )
        }
        SettingsNote("Select an addon to enable it, change its URL or delete it.")
        SettingsHeader("Add an addon")
        SettingsRow(
            title = if (isAdding) "Adding addon…" else "Add addon by URL",
            // With no addon rows, this entry takes the page's first focus.
            modifier = if (addons.isEmpty()) Modifier.focusRequester(focusRequester) else Modifier,
            key = "@add",
            // While an add runs, the dialog stays closed.
            onClick = { if (!isAdding) urlFieldVisible = true },
        )
        message?.takeUnless { it.isBlank() }?.let { SettingsNote(it) }
        SettingsNote(
            "Addons add catalogs, metadata and stream links to Discover and title pages. Playback uses whatever sources a title offers, including your IPTV playlists.",
            maxLines = 6,
        )
    }
    if (urlFieldVisible) {
        // The field starts empty; the manifest URL is only an example.
        settingsTextInputDialog(
            title = "Add addon by URL",
            value = "",
            placeholder = "https://addon.example.com/manifest.json",
            confirmLabel = "Add",
            onDismiss = { urlFieldVisible = false },
            onConfirm = { url ->
                // Hidden and the old message cleared first, so the add's own message stays.
                urlFieldVisible = false
                viewModel.clearError()
                viewModel.addAddon(url)
            },
        )
    }
}
