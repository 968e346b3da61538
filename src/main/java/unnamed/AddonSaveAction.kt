package unnamed

import androidx.compose.runtime.MutableState

/**
 * Saves [url] as the address of [addon]. On success the editor closes and the page follows the saved URL;
 * otherwise the error is shown in the editor.
 */
suspend fun AddonSaveAction(
    viewModel: AddonViewModel,
    addon: Addon,
    url: String,
    pane: SettingsPage?,
    saving: MutableState<Boolean>,
    editError: MutableState<String?>,
    editing: MutableState<Boolean>,
    selectedUrl: MutableState<String>,
) {
    val result = viewModel.updateAddon(addon, url)
    // Cleared before branching, so both success and error unlock the editor.
    saving.value = false
    if (result.error != null) {
        editError.value = result.error
        return
    }
    // A result without a url keeps the old address.
    val savedUrl: String = result.newBaseUrl ?: addon.url
    editing.value = false
    editError.value = null
    // The page looks the addon up under the new url; with the old one it would be gone and the
    // page would close.
    selectedUrl.value = savedUrl
    pane?.setFocusKey(savedUrl)
}
