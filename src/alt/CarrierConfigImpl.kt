/*
 * Implements Config by mapping section descriptors and params into a request, having the fetcher
 * load it, then reading stored sections keyed by the params hash. A failed load is only logged, so
 * fetch still returns whatever sections were stored before. reset clears the config token, then
 * the stored section data.
 */
package unified.vpn.sdk

class CarrierConfigImpl(
    private val logger: Logger,
    private val configTokenUseCase: ConfigTokenUseCase,
    private val configFetcherUseCase: ConfigFetcherUseCase,
    private val storedSectionsReaderUseCase: StoredSectionsReaderUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase
) : Config {

    companion object {
        const val DEFAULT_UPDATE_INTERVAL_SECONDS = 900L
    }

    override suspend fun fetch(
        sectionDescriptors: List<SectionDescriptor>,
        params: Map<String, String>
    ): SectionList {
        val data = RequestData(
            params = params,
            sections = sectionDescriptors.associate { d ->
                d.sectionName to d.file
            }
        )
        try {
            configFetcherUseCase.load(data = data)
            logger.info("Hermes config updated, check dump")
        } catch (e: Throwable) {
            logger.error(e)
        }
        return storedSectionsReaderUseCase.read(
            data.paramsHash(),
            sections = sectionDescriptors.map { it.sectionName }
        )
    }

    override suspend fun reset() {
        configTokenUseCase.reset()
        storedSectionsDataUseCase.clearSectionsData()
    }
}
