/*
 * Checks the theme repository from the Hilt entry point on its own, without the stub server. It
 * starts from ThemeDefaults, saves each setting and reads them back through themeFlow. A
 * transparency saved as 150 reads back as 100. It then exports to JSON, where a saved Green accent
 * shows beside a transparency of 10. Finally it imports a JSON object in which the unknown
 * background name leaves Dark in place, the non-numeric transparency becomes 0, and the known
 * accent and font size are applied.
 */
package unnamed

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The theme settings as they are saved, read back, exported and imported. */
@RunWith(AndroidJUnit4::class)
class ThemeSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<App>()
    private val theme = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).themeSettingsRepository()

    @Test
    fun savesAndReadsBackTheTheme() = runBlocking {
        assertEquals(ThemeDefaults.defaultSettings(), theme.themeFlow.first())

        theme.saveAccent(AccentColor.RED)
        theme.saveBackground(BackgroundStyle.BLACK)
        theme.saveSelectionMode(SelectionMode.OUTLINE)
        theme.saveUiTransparency(150)
        theme.saveFontScale(FontSize.LARGE)

        assertEquals(
            ThemeSettings(null, BackgroundStyle.BLACK, AccentColor.RED, SelectionMode.OUTLINE, 100, FontSize.LARGE),
            theme.themeFlow.first(),
        )
    }

    @Test
    fun exportsAndImportsTheEffectiveValues() = runBlocking {
        theme.saveAccent(AccentColor.GREEN)
        val exported = theme.toJson()
        assertEquals("GREEN", exported.getString("accent"))
        assertEquals(10, exported.getInt("uiTransparency"))

        // Unknown names leave a setting as it is; a transparency that is not a number becomes 0.
        theme.applyJson(JSONObject("""{"accent":"PURPLE","background":"PLAID","uiTransparency":"abc","fontSize":"SMALL"}"""))

        val applied = theme.themeFlow.first()
        assertEquals(AccentColor.PURPLE, applied.accent)
        assertEquals(BackgroundStyle.DARK, applied.background)
        assertEquals(0, applied.uiTransparency)
        assertEquals(FontSize.SMALL, applied.fontSize)
    }
}
