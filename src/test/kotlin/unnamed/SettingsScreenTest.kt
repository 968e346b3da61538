/*
 * Drives LiveTvSettingsScreen in MainActivity through its rows and dialogs, clicking rows by text
 * and typing into the screen's single text field. Afterwards it checks the stores behind the
 * screen through the Hilt entry point. The stores work on other threads, so checks wait on the
 * real clock, up to 30 s, for a row or message with the expected text. The tests cover adding an
 * Xtream source, keeping a live-TV setting for a new view model, the accent, backup and restore,
 * and adding, disabling, editing and deleting an addon.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import dev.iamdeepak.openstrm.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The settings screen as the settings route shows it, driven through its rows and dialogs. */
class SettingsScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Composes the screen with its default view model.
     */
    private fun show() = rule.setContent { LiveTvSettingsScreen() }

    /** Rows below the fold are scrolled to first; dialog buttons have nothing to scroll. */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * onNode needs exactly one text field; none or several makes it throw.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /** Waits for a node that matches [matcher] on the real clock: the stores work on other threads. */
    private fun await(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches one node that carries both texts, a row's title and its value.
     */
    private fun row(title: String, value: String) = hasText(title) and hasText(value)

    @Test
    fun addsAnXtreamSourceThatSyncsFromTheProvider() {
        show()
        click("Playlist sources")
        click("Add Xtream server")
        // The dialog asks for the server URL, the user and then the password, each followed by
        // Next or Add.
        type(server.baseUrl())
        click("Next")
        type("demo")
        click("Next")
        type("secret")
        click("Add")

        await(hasText("Xtream · ", substring = true) and hasText("channels", substring = true))
        val source = runBlocking { entryPoint.channelOverrides().loadSources().single() }
        // The name is the host of the stub's base URL.
        assertEquals("127.0.0.1", source.name)
        assertTrue(entryPoint.channelSource().observeChannels().value.any { it.sourceId == source.id })
    }

    @Test
    fun aLiveTvSettingIsKeptForTheNextViewModel() {
        // Compose state: assigning it recomposes the screen with the given view model in place of
        // the Hilt one.
        var rebuilt by mutableStateOf<SettingsViewModel?>(null)
        rule.setContent { rebuilt?.let { LiveTvSettingsScreen(viewModel = it) } ?: LiveTvSettingsScreen() }
        click("Live TV")
        click("Reverse channel up and down")
        await(row("Reverse channel up and down", "On"))
        // Polls the store itself, so the setting is saved before the new view model reads it.
        waitFor { runBlocking { entryPoint.channelOverrides().liveTvSettingsFlow.first().reverseZap } }

        // The same channelSource fills three of its parameters.
        rebuilt = SettingsViewModel(
            entryPoint.channelSource(), entryPoint.channelOverrides(), entryPoint.themeSettingsRepository(),
            entryPoint.channelSource(), entryPoint.channelSource(), entryPoint.addonRepository(), entryPoint.backupManager(),
        )
        click("Live TV")
        await(row("Reverse channel up and down", "On"))
    }

    @Test
    fun theAccentIsSavedAndShown() {
        show()
        click("Theme")
        click("Accent colour")
        await(row("Accent colour", "Teal"))
        assertEquals(AccentColor.TEAL, runBlocking { entryPoint.themeSettingsRepository().themeFlow.first().accent })
    }

    @Test
    fun restoresABackupAndRefusesAFileThatIsNotOne() {
        // A JSON file that is not a backup is put in the backup directory before the screen lists
        // it.
        val backups = entryPoint.backupManager().getBackupDirectory()
        File(backups, "notes.json").writeText("""{"hello":"world"}""")
        show()
        click("Backup and restore")
        click("Back up now")
        await(hasText("Backup saved: ", substring = true))

        // Changed after the backup, which was made with Blue, so the restore's effect shows.
        runBlocking { entryPoint.themeSettingsRepository().saveAccent(AccentColor.RED) }
        // The backup prefix picks the written file and not notes.json.
        val backup = backups.listFiles()!!.single { it.name.startsWith("openstrm-backup-") }
        click(backup.name)
        click("Restore")
        // No playlist or EPG source was added, so both counts are 0.
        await(hasText("Restored 0 playlists and 0 EPG sources", substring = true))
        assertEquals(AccentColor.BLUE, runBlocking { entryPoint.themeSettingsRepository().themeFlow.first().accent })

        click("notes.json")
        click("Restore")
        await(hasText("Restore failed: Not an OpenStrm backup"))
    }

    @Test
    fun addsDisablesEditsAndDeletesAnAddon() {
        // The built-in addon's failed refresh must be recorded before the list changes.
        entryPoint.addonRepository().awaitBuiltInRefresh()
        show()
        click("Addons")
        click("Add addon by URL")
        // Add with an empty field shows the error instead of adding.
        click("Add")
        await(hasText("Enter an addon URL"))

        click("Add addon by URL")
        type("${server.baseUrl()}/cinema")
        click("Add")
        // The stub serves plain HTTP, so the add reports that warning instead of "Added …".
        await(hasText("Added over HTTP", substring = true))

        click("Stub Cinema")
        click("Enable addon")
        await(row("Enable addon", "Off"))
        assertTrue(entryPoint.addonRepository().addons.value.single { it.name == "Stub Cinema" }.enabled.not())

        click("Edit addon URL")
        // Clears the current URL so the typed one replaces it instead of being appended.
        rule.onNode(hasSetTextAction()).performTextClearance()
        type("${server.baseUrl()}/extra")
        click("Save")
        // The row, not the field: the dialog closes once the save is through.
        await(row("Edit addon URL", "${server.baseUrl()}/extra"))

        click("Delete addon")
        click("Delete")
        // The message names the addon served at the edited URL.
        await(hasText("Removed Stub Extra"))
        assertTrue(entryPoint.addonRepository().addons.value.none { it.url.startsWith(server.baseUrl()) })
    }
}
