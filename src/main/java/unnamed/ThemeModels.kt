package unnamed

/** The highlight colour of focused and selected items. */
enum class AccentColor {
    BLUE, TEAL, GREEN, AMBER, RED, PURPLE;

    companion object {
        /** Null for a name that is not an accent, so the caller keeps its own value. */
        fun fromName(name: String?): AccentColor? = entries.firstOrNull { it.name == name }
    }
}

/** The colour behind the screens. */
enum class BackgroundStyle {
    DARK, BLACK, NAVY;

    companion object {
        fun fromName(name: String?): BackgroundStyle? = entries.firstOrNull { it.name == name }
    }
}

/** How a focused item is marked: filled with the accent, or outlined by it. */
enum class SelectionMode {
    FILL, OUTLINE;

    companion object {
        fun fromName(name: String?): SelectionMode? = entries.firstOrNull { it.name == name }
    }
}

/** The size of text across the app. */
enum class FontSize {
    SMALL, NORMAL, LARGE;

    companion object {
        fun fromName(name: String?): FontSize? = entries.firstOrNull { it.name == name }
    }
}

/** A named combination of background and accent. */
enum class ThemePreset(val background: BackgroundStyle, val accent: AccentColor) {
    CLASSIC(BackgroundStyle.DARK, AccentColor.BLUE),
    MIDNIGHT(BackgroundStyle.BLACK, AccentColor.TEAL),
    OCEAN(BackgroundStyle.NAVY, AccentColor.AMBER),
}

/** The theme as the app shows it; [selectedTheme] is the stored preset name, if any. */
data class ThemeSettings(
    val selectedTheme: String?,
    val background: BackgroundStyle,
    val accent: AccentColor,
    val selectionMode: SelectionMode,
    /** 0 (opaque) to 100 percent. */
    val uiTransparency: Int,
    val fontSize: FontSize,
)

object ThemeDefaults {
    fun defaultSettings() = ThemeSettings(null, BackgroundStyle.DARK, AccentColor.BLUE, SelectionMode.FILL, 10, FontSize.NORMAL)

    fun fromPreset(preset: ThemePreset) = defaultSettings().copy(background = preset.background, accent = preset.accent)

    /** The legacy on-screen-display opacity (percent) as a transparency. */
    fun toTransparency(opacity: Int): Int = (100 - opacity).coerceIn(0, 100)
}
