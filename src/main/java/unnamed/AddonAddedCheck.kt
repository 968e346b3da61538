package unnamed

import androidx.compose.runtime.MutableState

/**
 * Closes [page] once no addon in [viewModel] has the selected url any more, unless the page
 * was already closed or [addon] is still there.
 */
fun AddonAddedCheck(
    viewModel: AddonViewModel,
    addon: Addon?,
    page: SettingsPage?,
    selectedUrl: MutableState<String>,
    pageClosed: MutableState<Boolean>,
) {
    // pageClosed stops a second close; a non-null addon is still present.
    if (pageClosed.value || addon != null) {
        return
    }
    // Rechecks the view model's current value, which can be newer than the list the caller saw.
    if (viewModel.addons.value.any { it.url == selectedUrl.value }) {
        return
    }
    pageClosed.value = true
    if (page != null) {
        closeSettingsPage(page)
    }
}
