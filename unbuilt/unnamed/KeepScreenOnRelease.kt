/*
 * On dispose, turns off keepScreenOn for view first, then releases the session obtained from
 * player.
 */
package unnamed

import android.view.View

class KeepScreenOnRelease : Action2 {
    override fun dispose() {
        view.keepScreenOn = false
        player.getSession().release()
    }

    private val view: View
    private val player: CandidateProvider

    constructor(view: View, player: CandidateProvider) : super() {
        this.view = view
        this.player = player
    }
}
