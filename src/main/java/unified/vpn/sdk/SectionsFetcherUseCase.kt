package unified.vpn.sdk

import android.os.Bundle

internal class SectionsFetcherUseCase(
    private val sectionVersionLoaderUseCase: SectionVersionLoaderUseCase,
    private val configStorageRepository: ConfigStorageRepository
) {

    /**
     * Only sections whose stored version differs from the requested one are downloaded; matching
     * versions cost no network call.
     */
    suspend fun loadSections(analyticsBundle: Bundle, sections: Map<String, String>) {
        sections.forEach { (section, version) ->
            // A failing section is skipped so the remaining ones are still processed
            runCatching {
                val savedSectionVersion = configStorageRepository.getSectionVersion(section)
                if (savedSectionVersion != version) {
                    // A null result leaves both stored version and data unchanged, so the section
                    // is retried next time.
                    sectionVersionLoaderUseCase.load(
                        analyticsBundle,
                        section,
                        version
                    )?.let { sectionConfig ->
                        // Data is written before version, so if the data write throws, the old
                        // version stays recorded and the section is refetched.
                        configStorageRepository.updateSectionData(section, sectionConfig)
                        configStorageRepository.updateSectionVersion(section, version)
                    }
                }
            }
        }
    }

    suspend fun saveSection(section: String, sectionConfig: String) {
        configStorageRepository.updateSectionData(section, sectionConfig)
    }
}
