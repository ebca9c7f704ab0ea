package unified.vpn.sdk

class ConfigSettingsUseCase(
    private val storageRepository: ConfigStorageRepository
) {

    suspend fun load() =
        storageRepository.loadConfig() ?: DEFAULT_CONFIG

    suspend fun store(config: CdmsConfig) =
        storageRepository.saveConfig(config)

    companion object {
        // Used when storage holds no config; 15 * 60L gives a 900 second timeout.
        val DEFAULT_CONFIG = CdmsConfig(
            requestInterval = 15 * 60L
        )
    }
}
