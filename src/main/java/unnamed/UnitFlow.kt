package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts the source flow to a flow of [Unit] values.
 */
private class UnitFlow(private val source: Flow<Preferences>) : Flow<Unit> {
    /**
     * One Unit per source snapshot: a change signal carrying no data.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) = source.collect(UnitEmitter(collector))
}
