package dev.iamdeepak.openstrm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import unnamed.AppShell
import unnamed.AppTheme
import unnamed.ThemeDefaults
import unnamed.ThemeSettingsRepository
import unnamed.TvPlaybackUtils
import javax.inject.Inject

/**
 * The app's activity, a Hilt entry point so that its screens get their view models through
 * hiltViewModel(). It shows the app shell in the saved theme.
 */
// Long form for the same reason as App: no Hilt Gradle plugin rewrites the superclass.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var themeSettings: ThemeSettingsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val theme by themeSettings.themeFlow.collectAsStateWithLifecycle(ThemeDefaults.defaultSettings())
            AppTheme(theme) { AppShell() }
        }
        // A home-screen card started the app: its channel or programme opens.
        TvPlaybackUtils.publishOpenRequest(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        TvPlaybackUtils.publishOpenRequest(intent)
    }
}
