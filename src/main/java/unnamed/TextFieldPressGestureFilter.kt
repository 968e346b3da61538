/*
 * Adds tap detection to a modifier and, when enabled, mirrors each press on an optional
 * interaction source as a Press followed by a Release or Cancel. Emissions run in coroutines on a
 * composition-scoped scope, and the pressed state links each Press to its ending.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch

/**
 * While [enabled], reports taps to [onTap] and mirrors presses as
 * [PressInteraction]s on [interactionSource].
 */
fun Modifier.tapPressTextFieldModifier(
  interactionSource: MutableInteractionSource?,
  enabled: Boolean,
  onTap: (Offset) -> Unit
): Modifier =
  if (enabled) composed {
    val scope = rememberCoroutineScope()
    val pressed = remember { mutableStateOf<PressInteraction.Press?>(null) }
    // Lets the gesture block, keyed only on interactionSource, call the newest onTap without
    // restarting detection.
    val onTapState = rememberUpdatedState(onTap)
    // onDispose cannot suspend, so an outstanding press is cancelled with tryEmit when the
    // modifier leaves or the source changes.
    DisposableEffect(interactionSource) {
      onDispose {
        pressed.value?.let {
          interactionSource?.tryEmit(PressInteraction.Cancel(it))
          pressed.value = null
        }
      }
    }
    Modifier.pointerInput(interactionSource) {
      detectTapGestures(
        onPress = { pos ->
          scope.launch {
            // Cancel a press that is still pending before starting a new one.
            pressed.value?.let {
              interactionSource?.emit(PressInteraction.Cancel(it))
              pressed.value = null
            }
            val press = PressInteraction.Press(pos)
            interactionSource?.emit(press)
            pressed.value = press
          }
          val success = tryAwaitRelease()
          scope.launch {
            // tryAwaitRelease is true on a normal lift, giving Release; a cancelled gesture gives
            // Cancel.
            pressed.value?.let {
              interactionSource?.emit(
                if (success) {
                  PressInteraction.Release(it)
                } else {
                  PressInteraction.Cancel(it)
                }
              )
              pressed.value = null
            }
          }
        },
        onTap = { onTapState.value(it) }
      )
    }
  } else this
