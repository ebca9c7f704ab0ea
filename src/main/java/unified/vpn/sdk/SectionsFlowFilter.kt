/*
 * Wraps an upstream section-list flow so each collection routes values through a collector that
 * logs and drops empty lists.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowFilter(
    private val upstream: Flow<SectionListImpl>,
    private val config: CarrierConfig,
    private val sections: List<SectionDescriptor>
) : Flow<SectionListImpl> {

    override suspend fun collect(collector: FlowCollector<SectionListImpl>) =
        upstream.collect(SectionsFlowFilterCollector(collector, config, sections))
}
