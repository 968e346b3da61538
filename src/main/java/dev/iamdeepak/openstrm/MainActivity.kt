package dev.iamdeepak.openstrm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint
import unnamed.TvPlaybackUtils

/**
 * The app's activity, a Hilt entry point so that its screens get their view models through
 * hiltViewModel(). The shell it shows comes with the screens that make it up.
 */
// Long form for the same reason as App: no Hilt Gradle plugin rewrites the superclass.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A home-screen card started the app: its channel or programme opens (issue 15).
        TvPlaybackUtils.publishOpenRequest(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        TvPlaybackUtils.publishOpenRequest(intent)
    }
}
