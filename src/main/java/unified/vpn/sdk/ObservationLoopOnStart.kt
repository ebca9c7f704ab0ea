/*
 * Emits the stored parameter map once to whichever flow collector it is invoked on, then returns.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class ObservationLoopOnStart(
    private val params: Map<String, String>
) : suspend FlowCollector<Map<String, String>?>.() -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Map<String, String>?>
    ) {
        collector.emit(params)
    }
}
