/*
 * Reads the stored config token and clears it by saving null through the same repository.
 */
package unified.vpn.sdk

class ConfigTokenUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {

    fun read(): ConfigTokenResponse? =
        configStorageRepository.loadTokenData()

    fun reset() {
        configStorageRepository.saveTokenData(null)
    }
}
