/*
 * Writes each section's meta to ConfigStorageRepository under the section's name and reads one
 * back, getting null when none was stored.
 */
package unified.vpn.sdk

internal class StoredSectionsMetaUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {

    fun save(sectionsMeta: Map<String, ConfigSectionMeta>) {
        sectionsMeta.forEach { (section, meta) ->
            configStorageRepository.updateSectionMeta(section, meta)
        }
    }

    fun load(section: String): ConfigSectionMeta? = configStorageRepository.getSectionMeta(section)
}
