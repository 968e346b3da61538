/*
 * Stores theme settings in a Preferences DataStore file and rebuilds them as ThemeSettings
 * whenever the data changes. themeFlow starts from a preset's defaults, or the general defaults,
 * and lets each stored value override that base. Construction launches a one-time move of the old
 * OSD opacity key to the transparency key. The save methods each write one value in their own
 * edit, and toJson and applyJson round-trip the resolved values through those same paths.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

class ThemeSettingsRepository(
    context: Context
) {

    /**
     * SupervisorJob keeps one failed child from cancelling this scope, which also runs the
     * DataStore itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * An unreadable file is replaced by empty preferences, so themeFlow then yields pure defaults
     * instead of failing.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { _ ->
            emptyPreferences()
        },
        scope = scope,
        produceFile = { context.preferencesDataStoreFile("theme_settings") }
    )

    private object ThemeKeys {
        val selectedThemeKey = stringPreferencesKey("selected_theme")
        val bgColorKey = stringPreferencesKey("bg_color")
        val accentColorKey = stringPreferencesKey("accent_color")
        val selectionModeKey = stringPreferencesKey("selection_mode")
        val uiTransparencyKey = intPreferencesKey("ui_transparency")
        val osdOpacityKey = intPreferencesKey("osd_opacity")
        val fontScaleKey = stringPreferencesKey("font_scale")
    }

    /**
     * An unknown preset name gives a null preset and the default base, yet selectedTheme still
     * carries the raw stored string. Transparency is read as the stored value clamped to 0..100
     * (150 becomes 100), then the converted legacy opacity, then the base value.
     */
    val themeFlow: Flow<ThemeSettings> = dataStore.data.map { prefs ->
        val preset = prefs[ThemeKeys.selectedThemeKey]?.let { stored ->
            ThemePreset.values().firstOrNull { it.name == stored }
        }
        val base = preset?.let(ThemeDefaults::fromPreset) ?: ThemeDefaults.defaultSettings()

        ThemeSettings(
            selectedTheme = prefs[ThemeKeys.selectedThemeKey],
            background = prefs[ThemeKeys.bgColorKey]?.let(BackgroundStyle::fromName) ?: base.background,
            accent = prefs[ThemeKeys.accentColorKey]?.let(AccentColor::fromName) ?: base.accent,
            selectionMode = prefs[ThemeKeys.selectionModeKey]?.let(SelectionMode::fromName) ?: base.selectionMode,
            uiTransparency = prefs[ThemeKeys.uiTransparencyKey]?.coerceIn(0, 100)
                ?: prefs[ThemeKeys.osdOpacityKey]?.let(ThemeDefaults::toTransparency)
                ?: base.uiTransparency,
            fontSize = prefs[ThemeKeys.fontScaleKey]?.let(FontSize::fromName) ?: base.fontSize
        )
    }

    /**
     * The migration runs asynchronously, and themeFlow falls back to the legacy key, so reads made
     * before it finishes still see that value.
     */
    init {
        scope.launch {
            readSettings()
        }
    }

    // Moves a legacy OSD opacity value over to the UI transparency key.
    private suspend fun readSettings(): Preferences {
        return dataStore.edit { prefs ->
            val legacyOpacity = prefs[ThemeKeys.osdOpacityKey]
            if (prefs[ThemeKeys.uiTransparencyKey] == null && legacyOpacity != null) {
                prefs[ThemeKeys.uiTransparencyKey] = ThemeDefaults.toTransparency(legacyOpacity)
            }
            // The legacy key is removed even when a transparency value already existed, which
            // discards the old opacity.
            prefs.remove(ThemeKeys.osdOpacityKey)
        }
    }

    // Changing a single setting drops the selected preset.
    suspend fun saveBackground(background: BackgroundStyle): Preferences {
        // Dropping the preset makes the default settings the base, so any field never saved
        // separately stops following the preset.
        return dataStore.edit { prefs ->
            prefs[ThemeKeys.bgColorKey] = background.name
            prefs.remove(ThemeKeys.selectedThemeKey)
        }
    }

    suspend fun saveAccent(accent: AccentColor): Preferences {
        return dataStore.edit { prefs ->
            prefs[ThemeKeys.accentColorKey] = accent.name
            prefs.remove(ThemeKeys.selectedThemeKey)
        }
    }

    suspend fun saveSelectionMode(selectionMode: SelectionMode): Preferences {
        return dataStore.edit { prefs ->
            prefs[ThemeKeys.selectionModeKey] = selectionMode.name
            prefs.remove(ThemeKeys.selectedThemeKey)
        }
    }

    /**
     * This keeps the preset and clamps the value, so -5 is stored as 0.
     */
    suspend fun saveUiTransparency(value: Int): Preferences {
        return dataStore.edit { prefs ->
            prefs[ThemeKeys.uiTransparencyKey] = value.coerceIn(0, 100)
            prefs.remove(ThemeKeys.osdOpacityKey)
        }
    }

    /**
     * Unlike the other single-setting saves, this keeps the selected preset.
     */
    suspend fun saveFontScale(fontSize: FontSize): Preferences {
        return dataStore.edit { prefs ->
            prefs[ThemeKeys.fontScaleKey] = fontSize.name
        }
    }

    /**
     * This exports resolved values, defaults included, but not the preset name.
     */
    suspend fun toJson(): JSONObject {
        val current = themeFlow.first()
        return JSONObject()
            .put("background", current.background.name)
            .put("accent", current.accent.name)
            .put("selection", current.selectionMode.name)
            .put("uiTransparency", current.uiTransparency)
            .put("fontSize", current.fontSize.name)
    }

    /**
     * Each field is written in its own edit, so the import is not atomic. A field whose fromName
     * returns null is skipped, and any applied background, accent or selection clears the preset.
     */
    suspend fun applyJson(json: JSONObject) {
        BackgroundStyle.fromName(json.optString("background"))?.let { saveBackground(it) }
        AccentColor.fromName(json.optString("accent"))?.let { saveAccent(it) }
        SelectionMode.fromName(json.optString("selection"))?.let { saveSelectionMode(it) }
        if (json.has("uiTransparency")) {
            // A present but non-numeric value falls back to 0.
            saveUiTransparency(json.optInt("uiTransparency", 0))
        }
        FontSize.fromName(json.optString("fontSize"))?.let { saveFontScale(it) }
    }
}
