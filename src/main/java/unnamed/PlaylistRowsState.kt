package unnamed

import android.content.Context

/** Whether any playlist source publishes recommendation rows to the TV home screen. */
internal object PlaylistRowsState {
    /** Kept with the app's other TV home-screen state, so it outlives the process. */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("tv_home_rows", Context.MODE_PRIVATE).edit()
            .putBoolean("playlist_rows_enabled", enabled)
            .apply()
    }
}
