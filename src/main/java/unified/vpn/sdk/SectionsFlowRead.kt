/*
 * Wraps an upstream section-list flow so each upstream emission makes the collector receive the
 * stored sections read for the given descriptors instead.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowRead(
    private val upstream: Flow<SectionListImpl>,
    private val config: CarrierConfig,
    private val sections: List<SectionDescriptor>
) : Flow<SectionListImpl> {

    override suspend fun collect(collector: FlowCollector<SectionListImpl>) =
        upstream.collect(SectionsFlowReadCollector(collector, config, sections))
}
