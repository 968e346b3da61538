package dev.iamdeepak.openstrm

import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * The app's activity, a Hilt entry point so that its screens get their view models through
 * hiltViewModel(). The shell it shows comes with the screens that make it up.
 */
// Long form for the same reason as App: no Hilt Gradle plugin rewrites the superclass.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity()
