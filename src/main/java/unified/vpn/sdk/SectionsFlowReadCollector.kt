package unified.vpn.sdk

import kotlinx.coroutines.flow.FlowCollector

internal class SectionsFlowReadCollector(
    private val downstream: FlowCollector<SectionListImpl>,
    private val config: CarrierConfig,
    private val sections: List<SectionDescriptor>
) : FlowCollector<SectionListImpl> {

    // The upstream value only triggers a fresh read of the stored sections
    override suspend fun emit(value: SectionListImpl) =
        downstream.emit(config.storedSectionsReaderUseCase.read(sections))
}
