/*
 * Removes its holder from the shared ItemStore instance whenever handle is called.
 */
package unnamed

class ItemRemoveAction(
    private val holder: ActionHolder,
) : InputHandler {
    override fun handle() {
        ItemStore.instance.remove(holder)
    }
}
