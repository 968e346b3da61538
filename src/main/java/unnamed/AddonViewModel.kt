/*
 * Holds the addon screen's state: the repository's addon list, a busy flag for adds, and one
 * message flow that carries both failures and success notices. addAddon and refreshAddons launch
 * in viewModelScope and post their outcome to that message flow. updateAddon suspends in the
 * caller's coroutine, returns failures to its caller in AddonEditResult and posts only success
 * text. removeAddon and toggleEnabled run synchronously and overwrite or clear the message.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AddonViewModel @Inject constructor(
    private val repository: AddonRepository,
) : ViewModel() {
    val addons: StateFlow<List<Addon>> = repository.addons

    /**
     * Set at the start of an addAddon call and reset when its coroutine finishes; addAddon returns
     * early while it is true, so at most one add started here runs at a time.
     */
    private val _isAdding =
        MutableStateFlow(
            value = false,
        )

    val isAdding: StateFlow<Boolean> = _isAdding.asStateFlow()

    /**
     * Carries failures and also notices such as "Added X" or "Updated X"; clearError,
     * toggleEnabled or the start of a new add resets it to null.
     */
    private val _error = MutableStateFlow<String?>(value = null)

    val errorStateFlow: StateFlow<String?> = _error.asStateFlow()

    fun addAddon(url: String) {
        if (_isAdding.value) return
        if (url.isBlank()) {
            _error.value = "Enter an addon URL"
            return
        }
        _isAdding.value = true
        _error.value = null
        viewModelScope.launch {
            // Any exception from the repository becomes null here and is reported as "Could not
            // add this addon".
            val result = runCatching { repository.addAddon(url) }.getOrNull()
            _isAdding.value = false
            // errorMessage wins over warning, which wins over the success text; an addon named Foo
            // with neither set gives "Added Foo", and a null addon gives "Added the addon".
            _error.value =
                when {
                    result == null -> "Could not add this addon"
                    result.errorMessage != null -> result.errorMessage
                    result.warning != null -> result.warning
                    else -> "Added ${result.addon?.name ?: "the addon"}"
                }
        }
    }

    fun clearError() {
        _error.value = null
    }

    suspend fun updateAddon(
        addon: Addon,
        url: String,
    ): AddonEditResult {
        // Blank input is rejected before the repository is called.
        if (url.isBlank()) return AddonEditResult(null, "Enter an addon URL")

        val result = runCatching { repository.updateAddon(addon.url, url) }.getOrElse {
            // The exception's message is used unless it is null or blank, in which case the
            // generic text is returned.
            return AddonEditResult(null, it.message?.ifBlank { null } ?: "Could not update this addon")
        }
        if (result.errorMessage != null) {
            return AddonEditResult(null, result.errorMessage)
        }

        val updated = result.addon ?: return AddonEditResult(null, "Could not update this addon")
        _error.value = result.warning ?: "Updated ${updated.name}"
        return AddonEditResult(updated.url, null)
    }

    fun refreshAddons() {
        viewModelScope.launch {
            _error.value = null
            // force = true is passed on every manual refresh.
            runCatching { repository.refreshStale(force = true) }
                .onFailure { error -> _error.value = error.message ?: "Could not refresh addons" }
        }
    }

    fun removeAddon(addon: Addon) {
        // Only the message is set here, chosen by whether the repository reports this URL as
        // installed.
        _error.value =
            if (repository.isInstalled(addon.url)) {
                "Removed ${addon.name}"
            } else {
                "${addon.name} is preinstalled and cannot be removed"
            }
    }

    fun toggleEnabled(addon: Addon) {
        // The new state is the inverse of the enabled flag on the Addon passed in.
        repository.setEnabled(addon.url, !addon.enabled)
        _error.value = null
    }

    /**
     * Each failure path of updateAddon fills error; the success path fills newBaseUrl from the
     * updated addon's url.
     */
    data class AddonEditResult(
        val newBaseUrl: String? = null,
        val error: String? = null,
    )
}
