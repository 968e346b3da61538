/*
 * Collects millisecond values and stores each one in minutes as whole minutes, overwriting the
 * previous value.
 */
package unnamed

class MinutesUpdater : ValueCollector {
    /**
     * Long division drops the remainder, so 125000 stores 2. Completion is unused and Unit returns
     * without suspending.
     */
    fun updateMinutes(millis: Long, completion: TaskContinuation): Any? {
        // milliseconds to whole minutes
        minutes.setValue(millis / 60000L)
        return Unit
    }

    override fun emit(value: Any?, completion: TaskContinuation): Any? {
        return updateMinutes((value as Number).toLong(), completion)
    }

    private val minutes: MutableValue

    constructor(minutes: MutableValue) : super() {
        this.minutes = minutes
    }
}
