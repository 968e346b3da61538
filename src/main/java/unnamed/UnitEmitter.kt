/*
 * Emits one Unit downstream for each preferences snapshot it receives and drops the contents, so
 * collectors only learn that a snapshot arrived.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts preference data to a unit.
 */
internal class UnitEmitter(private val downstream: FlowCollector<Unit>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = downstream.emit(Unit)
}
