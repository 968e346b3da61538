/*
 * Provides the parts of a TV settings UI: a page object that holds per-page scroll and focus
 * state, a theme built from saved ThemeSettings, and composables for rows, headers, notes and
 * dialogs. The theme's colours and text styles travel through two private composition locals that
 * AppTheme exposes. AppTheme(settings) also fills a dark Material colour scheme, so Material
 * components pick up the same palette. A settings sheet provides the current SettingsPage through
 * LocalSettingsPage. With it, SettingsColumn reuses the page's ScrollState, and each keyed
 * SettingsRow registers its focus requester in the page while composed and records its key when it
 * gains focus. Dialogs are built on openTvDialog, with a right-aligned row of action buttons in
 * the footer.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * One page of the settings sheet: a title and the content drawn under it. The content gets the
 * requester of the row that takes focus when the page opens, and a way to open a sub-page.
 */
class SettingsPage(
    val name: String,
    val content: @Composable (FocusRequester, (SettingsPage) -> Unit) -> Unit,
) {
    /**
     * The page object holds this state instead of a remembered value, so the scroll position lasts
     * as long as the page object does, not just one composition. SettingsColumn reads it through
     * LocalSettingsPage.
     */
    internal val scrollState = ScrollState(0)
    /**
     * Maps a row key to the requester of the SettingsRow with that key that is currently composed.
     * The row adds its entry when it enters composition and removes it when it is disposed. If two
     * rows share a key, the later one overwrites the entry, and disposing either row removes it.
     */
    internal val rowRequesters = mutableMapOf<String, FocusRequester>()

    /** The keyed row focused last; a page opened from it returns focus there. */
    internal var focusedKey: String? = null

    /** Where the page below lands once this one closes: the row to focus and whether to scroll. */
    internal var focusKey: String? = null
    /**
     * Null means no scroll position has been requested.
     */
    internal var scrollIndex: Int? = null

    /** Set by the sheet that shows the page. */
    internal var onClose: (() -> Unit)? = null

    /**
     * Replaces any key stored earlier.
     */
    fun setFocusKey(key: String) {
        focusKey = key
    }

    /**
     * Replaces any earlier request. The index is stored without checking it against the page's
     * contents.
     */
    fun setScrollIndex(index: Int) {
        scrollIndex = index
    }
}

/**
 * Behaves the same as calling the SettingsPage constructor directly.
 */
fun createSectionDefault(name: String, content: @Composable (FocusRequester, (SettingsPage) -> Unit) -> Unit): SettingsPage =
    SettingsPage(name, content)

/**
 * Runs the callback set by the sheet that shows the page. On a page that no sheet has set up,
 * onClose is null and the call does nothing.
 */
fun closeSettingsPage(page: SettingsPage) {
    page.onClose?.invoke()
}

/** The page being drawn; null outside the settings sheet. */
val LocalSettingsPage = staticCompositionLocalOf<SettingsPage?> { null }

/** The contents of the fixed settings tabs, kept once rather than rebuilt on every page. */
object SettingsPlaceholders {
    /**
     * A lambda held in an object is created once, so every use gets the same instance. It forwards
     * both arguments to addonsSettingsPage.
     */
    val addonsTabContent: @Composable (FocusRequester, (SettingsPage) -> Unit) -> Unit =
        { focusRequester, onAction -> addonsSettingsPage(focusRequester, onAction) }
}

/**
 * rowPadding is the common left edge for settings content. SettingsRow applies an 8 dp outer inset
 * plus rowPadding minus 8 dp inside, which totals 20 dp, matching the 20 dp start padding of
 * headers and notes.
 */
object SettingsDimensions {
    val rowPadding = 20.dp
    val iconGap = 12.dp
    val statusDotSize = 10.dp
}

/** The theme's colours; the accent marks focus and the active state. */
@Immutable
data class AppColors(
    val background: Color,
    val surface: Color,
    val text: Color,
    val textMuted: Color,
    val accent: Color,
    val onAccent: Color,
    val outlineSelection: Boolean,
) {
    /**
     * These are computed on each read, so they always follow accent and textMuted.
     */
    val statusHighlight: Color get() = accent
    val statusNormal: Color get() = textMuted
}

/**
 * Marked immutable so Compose can treat equal instances as stable and skip recomposing readers
 * that received an equal value.
 */
@Immutable
data class AppTypography(val title: TextStyle, val body: TextStyle, val caption: TextStyle)

/**
 * These defaults apply wherever no AppTheme encloses the content: colours from
 * ThemeDefaults.defaultSettings() and the normal font size. With static locals, providing a new
 * value recomposes the whole subtree under the provider.
 */
private val LocalAppColors = staticCompositionLocalOf { appColors(ThemeDefaults.defaultSettings()) }
private val LocalAppTypography = staticCompositionLocalOf { appTypography(FontSize.NORMAL) }

/**
 * Both getters return the values from the nearest enclosing AppTheme, or the defaults when there
 * is none.
 */
object AppTheme {
    val colors: AppColors @Composable get() = LocalAppColors.current
    val typography: AppTypography @Composable get() = LocalAppTypography.current
}

/** Draws [content] in the colours and text sizes of [settings]. */
@Composable
fun AppTheme(settings: ThemeSettings, content: @Composable () -> Unit) {
    // The colours depend only on settings, so a changed ThemeSettings yields a new palette on the
    // next recomposition.
    val colors = appColors(settings)
    // The screens that read Material's colours get the same saved theme, on its dark background.
    val scheme = darkColorScheme(
        primary = colors.accent, onPrimary = colors.onAccent, background = colors.background,
        onBackground = colors.text, surface = colors.surface, onSurface = colors.text,
        onSurfaceVariant = colors.textMuted,
    )
    MaterialTheme(colorScheme = scheme) {
        // Providing LocalContentColor makes any Text or Icon without an explicit colour draw in
        // the theme's text colour.
        CompositionLocalProvider(
            LocalAppColors provides colors,
            LocalAppTypography provides appTypography(settings.fontSize),
            LocalContentColor provides colors.text,
            content = content,
        )
    }
}

/**
 * The when expressions have no else branch, so adding a constant to AccentColor or BackgroundStyle
 * will not compile until it is mapped here.
 */
private fun appColors(settings: ThemeSettings): AppColors {
    val accent = when (settings.accent) {
        AccentColor.BLUE -> Color(0xFF3D8BFD)
        AccentColor.TEAL -> Color(0xFF20C997)
        AccentColor.GREEN -> Color(0xFF43A047)
        AccentColor.AMBER -> Color(0xFFFFB300)
        AccentColor.RED -> Color(0xFFE53935)
        AccentColor.PURPLE -> Color(0xFF8E5CF7)
    }
    val background = when (settings.background) {
        BackgroundStyle.DARK -> Color(0xFF16181D)
        BackgroundStyle.BLACK -> Color.Black
        BackgroundStyle.NAVY -> Color(0xFF0B1A33)
    }
    // Transparency lets the screen behind show through the panels, never more than 90 %.
    val surfaceAlpha = 1f - settings.uiTransparency.coerceIn(0, 90) / 100f
    // Only the amber accent gets black text drawn on it; every other accent gets white.
    val onAccent = if (settings.accent == AccentColor.AMBER) Color.Black else Color.White
    // Only the surface colour carries the transparency alpha; the background and text colours stay
    // opaque. For example, uiTransparency 30 gives alpha 0.7, 120 is clamped to 90 and gives 0.1,
    // and -5 is clamped to 0 and gives 1.0. outlineSelection is true only in OUTLINE mode.
    return AppColors(
        background, Color(0xFF23262E).copy(alpha = surfaceAlpha), Color.White, Color(0xFFB0B4BC), accent, onAccent,
        settings.selectionMode == SelectionMode.OUTLINE,
    )
}

/**
 * All three sizes share one scale factor. LARGE gives a 25.3 sp title, 18.4 sp body and 14.95 sp
 * caption; SMALL gives 19.8, 14.4 and 11.7 sp.
 */
private fun appTypography(fontSize: FontSize): AppTypography {
    val scale = when (fontSize) {
        FontSize.SMALL -> 0.9f
        FontSize.NORMAL -> 1f
        FontSize.LARGE -> 1.15f
    }
    return AppTypography(
        title = TextStyle(fontSize = 22.sp * scale, fontWeight = FontWeight.SemiBold),
        body = TextStyle(fontSize = 16.sp * scale),
        caption = TextStyle(fontSize = 13.sp * scale),
    )
}

/** A round status mark: a ring in [color], filled with [fillColor] when [filled]. */
@Composable
fun StatusDot(filled: Boolean, color: Color, size: Dp, fillColor: Color = Color.Transparent) {
    // The 1.5 dp ring is drawn in color. When filled is false, the inside stays transparent
    // whatever fillColor is.
    Box(
        Modifier.size(size)
            .border(1.5.dp, color, CircleShape)
            .background(if (filled) fillColor else Color.Transparent, CircleShape),
    )
}

/** The scrolling column of a settings page. */
@Composable
fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    // On a settings page, the page's own ScrollState keeps the position with the page. Outside a
    // page, the column remembers a fresh state for this composition only.
    val scrollState = LocalSettingsPage.current?.scrollState ?: rememberScrollState()
    // The padding comes after verticalScroll, so the 8 dp gaps scroll along with the content
    // instead of staying fixed at the edges.
    Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(vertical = 8.dp), content = content)
}

@Composable
fun SettingsHeader(text: String) {
    // uppercase() uses the invariant locale, so the case conversion does not depend on the device
    // language.
    Text(
        text.uppercase(),
        color = AppTheme.colors.accent,
        style = AppTheme.typography.caption.copy(fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(start = SettingsDimensions.rowPadding, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
fun SettingsNote(text: String, maxLines: Int = 2) {
    // Text past maxLines, which defaults to two, is cut off with an ellipsis.
    Text(
        text,
        color = AppTheme.colors.textMuted,
        style = AppTheme.typography.caption,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = SettingsDimensions.rowPadding, vertical = 4.dp),
    )
}

/**
 * A focusable settings row: a title with an optional subtitle, and on the right its [value], an
 * On/Off state when [checked] is given, or [trailing], which is told whether the row has focus.
 * A [key] lets the page return focus to this row.
 */
@Composable
fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
    checked: Boolean? = null,
    trailing: (@Composable (Boolean) -> Unit)? = null,
    key: String? = null,
    onClick: () -> Unit,
) {
    val page = LocalSettingsPage.current
    // The requester is remembered, so the entry registered in the page stays the same object
    // across recompositions.
    val requester = remember { FocusRequester() }
    if (page != null && key != null) {
        // The effect is keyed on both page and key. If either one changes, onDispose removes the
        // old entry before the new entry is added.
        DisposableEffect(page, key) {
            page.rowRequesters[key] = requester
            onDispose { page.rowRequesters.remove(key) }
        }
    }
    var focused by remember { mutableStateOf(false) }
    val colors = AppTheme.colors
    // In outline mode, focus shows only as a 2 dp accent border. Otherwise the row fills with the
    // accent colour and its text switches to onAccent.
    val filled = focused && !colors.outlineSelection
    val shape = RoundedCornerShape(6.dp)
    // The 8 dp outer inset comes before the background, border and clickable modifiers, so the
    // highlight and the click area are inset from the page edges. The inner padding then places
    // the content.
    Row(
        modifier
            .focusRequester(requester)
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .fillMaxWidth()
            .onFocusChanged {
                focused = it.isFocused
                // Only keyed rows update focusedKey, so focusing a row without a key leaves the
                // last keyed row recorded. Outside a page, page is null and nothing is recorded.
                if (it.isFocused && key != null) page?.focusedKey = key
            }
            .background(if (filled) colors.accent else Color.Transparent, shape)
            .border(2.dp, if (focused && colors.outlineSelection) colors.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = SettingsDimensions.rowPadding - 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val textColor = if (filled) colors.onAccent else colors.text
        Column(Modifier.weight(1f)) {
            Text(title, color = textColor, style = AppTheme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = if (filled) colors.onAccent else colors.textMuted,
                    style = AppTheme.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // value takes precedence over checked. With both given, value is shown; checked true alone
        // shows "On", false shows "Off", and with neither there is no state text.
        val state = value ?: checked?.let { if (it) "On" else "Off" }
        if (state != null) {
            Text(state, color = textColor, style = AppTheme.typography.body, modifier = Modifier.padding(start = 12.dp))
        }
        // trailing is drawn after the state text, iconGap away, and receives the focus flag so it
        // can match the row's highlight.
        if (trailing != null) {
            Spacer(Modifier.width(SettingsDimensions.iconGap))
            trailing(focused)
        }
    }
}

/** A centred dialog panel with a title, an optional subtitle and body, and its buttons at the foot. */
@Composable
fun openTvDialog(
    onDismiss: () -> Unit,
    title: String,
    subtitle: String? = null,
    width: Dp = 560.dp,
    footerContent: @Composable () -> Unit,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The dialog shows in its own window, but composition locals from the caller, including the
    // AppTheme colours and typography, still reach its content.
    Dialog(onDismissRequest = onDismiss) {
        val colors = AppTheme.colors
        Column(
            Modifier.width(width)
                .background(colors.background, RoundedCornerShape(12.dp))
                .border(1.dp, colors.textMuted.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                .padding(24.dp),
        ) {
            Text(title, color = colors.text, style = AppTheme.typography.title)
            if (subtitle != null) {
                Spacer(Modifier.height(8.dp))
                Text(subtitle, color = colors.textMuted, style = AppTheme.typography.body)
            }
            // With no content, the 16 dp gap is skipped too, so the footer sits 20 dp under the
            // title or subtitle.
            if (content != null) {
                Spacer(Modifier.height(16.dp))
                content()
            }
            Spacer(Modifier.height(20.dp))
            footerContent()
        }
    }
}

@Composable
fun settingsDialogActionRow(content: @Composable RowScope.() -> Unit) {
    // spacedBy with End packs the buttons against the right edge with 12 dp gaps, in the order
    // they are called.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End), content = content)
}

/** A dialog button; the [emphasize]d one is drawn in the accent colour. */
@Composable
fun settingsDialogActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, emphasize: Boolean = false) {
    var focused by remember { mutableStateOf(false) }
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(6.dp)
    // The emphasised button is filled with the accent colour and the others with the surface
    // colour. Focus shows only as a 2 dp border in the text colour, whatever the selection mode
    // is.
    Text(
        label,
        color = if (emphasize) colors.onAccent else colors.text,
        style = AppTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (emphasize) colors.accent else colors.surface, shape)
            .border(2.dp, if (focused) colors.text else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    )
}

/**
 * A dialog with one text field. [onConfirm] gets the text as typed; [error] shows under the
 * field, and while [busy] the confirm button is inactive.
 */
@Composable
fun settingsTextInputDialog(
    title: String,
    value: String,
    placeholder: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    password: Boolean = false,
    error: String? = null,
    busy: Boolean = false,
) {
    // The state is remembered without a key, so value seeds the field only once. Later changes to
    // value do not replace text the user is editing.
    var text by remember { mutableStateOf(value) }
    val colors = AppTheme.colors
    openTvDialog(
        onDismiss = onDismiss,
        title = title,
        footerContent = {
            settingsDialogActionRow {
                settingsDialogActionButton(label = "Cancel", onClick = onDismiss)
                // While busy, the button shows "…" and its click does nothing, but it can still
                // take focus, and Cancel still works.
                settingsDialogActionButton(label = if (busy) "…" else confirmLabel, onClick = { if (!busy) onConfirm(text) }, emphasize = true)
            }
        },
    ) {
        // The keyboard is URI-oriented unless password is set. The text reaches onConfirm
        // untrimmed.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(placeholder) },
            singleLine = true,
            isError = error != null,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.text, unfocusedTextColor = colors.text),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text uses a fixed red rather than a theme colour, alongside the field's own
        // isError state.
        if (error != null) {
            Text(error, color = Color(0xFFFF6B6B), style = AppTheme.typography.caption, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
