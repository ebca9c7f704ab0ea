/*
 * Loads the stored CdmsConfig and falls back to DEFAULT_CONFIG when the repository returns null.
 * It also saves a given config through the same repository.
 */
package unified.vpn.sdk

class ConfigSettingsUseCase(
    private val storageRepository: ConfigStorageRepository
) {

    suspend fun load() =
        storageRepository.loadConfig() ?: DEFAULT_CONFIG

    suspend fun store(config: CdmsConfig) =
        storageRepository.saveConfig(config)

    companion object {
        // Used when storage holds no config: a 900 second interval.
        val DEFAULT_CONFIG = CdmsConfig(
            requestInterval = CarrierConfig.DEFAULT_UPDATE_INTERVAL_SECONDS
        )
    }
}
