package unnamed

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

// What the app shell hands its screens. The defaults are what a screen sees without the shell.

/** The requester the shell focuses to put focus back on the current screen's content. */
val LocalContentFocusRequester = compositionLocalOf { FocusRequester() }

/** True while the side rail has focus; a screen then leaves Back to the rail. */
val LocalRailFocused = compositionLocalOf { false }

/** Moves focus left out of a screen, onto the side rail. */
val LocalOnMoveLeft = compositionLocalOf<() -> Unit> { {} }

/** Back from a screen's own content. */
val LocalNavBack = staticCompositionLocalOf<() -> Unit> { {} }

/** The side rail's focus target, for Left from a screen's first column. */
val LocalNavFocusRequester = staticCompositionLocalOf { FocusRequester.Default }

/** Puts focus back on the current screen: its own target first, else the content requester. */
val LocalFocusContent = compositionLocalOf<() -> Unit> { {} }

/** True where a screen's own Back handler must stand aside for an outer one. */
val LocalBackHandlingDisabled = compositionLocalOf { false }
