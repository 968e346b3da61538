package unnamed

class SelectIndexAction : Callback0 {
    fun selectIndex() {
        // Reports a one-based index, so item 0 sends 1 and item 2 sends 3.
        onIndex.invoke(index + 1)
    }

    override fun invoke(): Any? {
        selectIndex()
        return Unit
    }

    private val onIndex: Callback1
    private val index: Int

    constructor(onIndex: Callback1, index: Int) : super() {
        this.onIndex = onIndex
        this.index = index
    }
}
