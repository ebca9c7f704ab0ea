package unified.vpn.sdk

/**
 * Duplicate descriptors collapse into one key, because associate keeps the last pair.
 */
internal class StoredSectionsVersionUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {

    /**
     * The stored version of each section, "" for one never downloaded.
     */
    fun load(sectionDescriptors: List<SectionDescriptor>): Map<String, String> =
        sectionDescriptors.associate { section ->
            section.sectionName to configStorageRepository.getSectionVersion(section.sectionName)
        }
}
