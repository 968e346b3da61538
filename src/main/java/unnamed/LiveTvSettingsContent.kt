/*
 * Compose entry points for live TV settings: a remote-friendly confirmation dialog and a screen
 * that shows the settings sheet.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay

@Composable
fun ConfirmDeleteDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = "Delete"
) {
    val cancelButton = remember { FocusRequester() }
    // Waits 80 ms so the dialog's buttons are composed before focus moves to Cancel; runCatching
    // swallows the failure if the requester is not attached yet.
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { cancelButton.requestFocus() }
    }
    openTvDialog(
        onDismiss = onDismiss,
        title = title,
        subtitle = message,
        width = 520.dp,
        footerContent = {
            settingsDialogActionRow {
                // Cancel is the only button tied to the focus requester, so a select press right
                // after opening calls onDismiss rather than onConfirm.
                settingsDialogActionButton(
                    label = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(cancelButton)
                )
                settingsDialogActionButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    emphasize = true
                )
            }
        }
    )
}

@Composable
fun LiveTvSettingsScreen(
    onBack: () -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // Keeps the sheet always open; its close action calls onBack, and the view model defaults to
    // the Hilt-provided instance.
    LiveTvSettingsSheet(
        isOpen = true,
        onClose = onBack,
        viewModel = viewModel
    )
}
