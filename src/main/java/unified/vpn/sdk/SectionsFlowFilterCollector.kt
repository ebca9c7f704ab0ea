/*
 * Sits between an upstream section-list flow and its downstream collector, logging an error that
 * names the requested sections whenever an empty list arrives, and forwarding every non-empty list
 * unchanged.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowFilterCollector(
    private val downstream: FlowCollector<SectionListImpl>,
    private val config: CarrierConfig,
    private val sections: List<SectionDescriptor>
) : FlowCollector<SectionListImpl> {
    override suspend fun emit(value: SectionListImpl) {
        if (value.isEmpty) {
            config.logger.error("requested CDMS sections $sections are empty!")
        }
        // Empty section lists are dropped instead of being passed downstream
        if (!value.isEmpty) {
            downstream.emit(value)
        }
    }
}
