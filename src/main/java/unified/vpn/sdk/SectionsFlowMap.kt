/*
 * Wraps an upstream section-list flow so each collected value is narrowed to the given section
 * descriptors before the collector sees it.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowMap(
    private val upstream: Flow<SectionListImpl>,
    private val sections: List<SectionDescriptor>
) : Flow<SectionListImpl> {

    override suspend fun collect(collector: FlowCollector<SectionListImpl>) =
        upstream.collect(SectionsFlowMapCollector(collector, sections))
}
