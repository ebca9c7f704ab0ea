/*
 * Delivers every section list the flow emits to the callback's success method, one call each.
 */
package unified.vpn.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class StartJobCollector(
    private val sectionCallback: Callback<SectionList>
) : FlowCollector<SectionList> {

    override suspend fun emit(value: SectionList) {
        sectionCallback.success(value)
    }
}
