/*
 * Click action that passes onIndex the stored index plus one, so index 0 reports 1 and index 4
 * reports 5.
 */
package unnamed

class SelectIndexAction : () -> Unit {
    fun selectIndex() {
        onIndex.invoke(index + 1)
    }

    override fun invoke() {
        selectIndex()
    }

    private val onIndex: (Int) -> Unit
    private val index: Int

    constructor(onIndex: (Int) -> Unit, index: Int) : super() {
        this.onIndex = onIndex
        this.index = index
    }
}
