package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The content colour a [TvButton] gives the texts inside it. */
private val LocalTvContentColor = compositionLocalOf { Color.Unspecified }

/** A control's colours: its [background], an optional [border] and the [content] drawn on it. */
data class FocusColors(val background: Color, val border: Color, val content: Color)

/**
 * A control at rest keeps [background] and [content]; focused, it takes the theme's primary
 * colour. The border stays transparent, as focus is shown by the fill.
 */
@Composable
fun focusColors(focused: Boolean, background: Color, content: Color = Color.Unspecified): FocusColors {
    val scheme = MaterialTheme.colorScheme
    return if (focused) {
        FocusColors(scheme.primary, Color.Transparent, scheme.onPrimary)
    } else {
        FocusColors(background, Color.Transparent, content.takeOrElse { scheme.onSurface })
    }
}

/** The accent, faint: the resting background of a filter, which focus fills with the full colour. */
@Composable
fun accentColor(): Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)

/** Release info as a badge: a year range such as "2019-2021" takes a range dash. */
fun formatReleaseInfo(value: String): String = value.trim().replace('-', '\u2013')

/** The screens' text: one line, 16 sp and the theme's text colour unless told otherwise. */
@Composable
fun TvText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
    textAlign: TextAlign? = null,
) {
    val shown = color.takeOrElse { LocalTvContentColor.current.takeOrElse { MaterialTheme.colorScheme.onSurface } }
    Text(
        text,
        modifier,
        shown,
        fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A focusable button; its [content] is drawn in the focus colours. */
@Composable
fun TvButton(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val colors = focusColors(focused, MaterialTheme.colorScheme.surfaceVariant)
    val shape = RoundedCornerShape(6.dp)
    CompositionLocalProvider(LocalTvContentColor provides colors.content) {
        Row(
            modifier
                .onFocusChanged { focused = it.isFocused }
                .clip(shape)
                .background(colors.background)
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * A dialog's one-line text field: Down goes to [downFocusRequester], and the keyboard's search
 * key submits.
 */
@Composable
fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onSubmit: () -> Unit,
) {
    val colors = AppTheme.colors
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.text, unfocusedTextColor = colors.text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }, onDone = { onSubmit() }),
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties { down = downFocusRequester },
    )
}

/** A dialog listing [options]; the [selected] one is marked and focused first. */
@Composable
fun <T> OptionPickerDialog(
    title: String,
    options: List<PickerOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedRequester = remember { FocusRequester() }
    openTvDialog(onDismiss = onDismiss, title = title, footerContent = {}) {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            for (option in options) {
                val isSelected = option.value == selected
                SettingsRow(
                    option.label,
                    modifier = if (isSelected) Modifier.focusRequester(selectedRequester) else Modifier,
                    value = if (isSelected) "\u2713" else null,
                    onClick = { onSelect(option.value) },
                )
            }
        }
    }
    LaunchedEffect(Unit) {
        // The dialog's window attaches a frame later.
        withFrameNanos { }
        runCatching { selectedRequester.requestFocus() }
    }
}
