/*
 * Passes each incoming section list downstream after filtering it by the descriptors this
 * collector was built with.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowMapCollector(
    private val downstream: FlowCollector<SectionListImpl>,
    private val sections: List<SectionDescriptor>
) : FlowCollector<SectionListImpl> {

    override suspend fun emit(value: SectionListImpl) =
        downstream.emit(value.filter(sections))
}
