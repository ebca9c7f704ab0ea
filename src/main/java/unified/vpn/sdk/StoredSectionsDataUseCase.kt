/*
 * Reads and resets stored section configs through ConfigStorageRepository, which holds each
 * section's data, meta and the stored section list.
 */
package unified.vpn.sdk

internal class StoredSectionsDataUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {

    suspend fun load(sectionDescriptors: List<SectionDescriptor>): Map<String, String> {
        // Duplicate section names collapse to one map key.
        return sectionDescriptors.associate { section ->
            val sectionName = section.sectionName
            val sectionConfig = configStorageRepository.getSectionData(sectionName)
            sectionName to sectionConfig
        }
    }

    /**
     * A missing stored list becomes an empty one, so callers never get null.
     */
    suspend fun loadAll(): SectionListImpl =
        configStorageRepository.loadSections() ?: SectionListImpl(emptyMap())

    suspend fun saveAll(list: SectionListImpl) {
        configStorageRepository.saveSections(list)
    }

    suspend fun clearSectionsData() {
        val conf = loadAll()
        // Stored versions stay untouched, so loadSections refetches a cleared section only when
        // its requested version differs.
        conf.sectionsMap.entries.forEach {
            val sectionName = it.value.sectionName
            configStorageRepository.updateSectionData(sectionName, "")
            configStorageRepository.updateSectionMeta(
                sectionName, ConfigSectionMeta(
                    emptyList()
                )
            )
        }
    }
}
