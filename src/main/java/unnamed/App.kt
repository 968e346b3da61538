package unnamed

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

// Long form: without the Hilt Gradle plugin there is no bytecode rewrite, so the generated base
// class is named explicitly.
@HiltAndroidApp(Application::class)
class App : Hilt_App()
