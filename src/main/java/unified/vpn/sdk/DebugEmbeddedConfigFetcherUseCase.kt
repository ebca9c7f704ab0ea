/*
 * Reads embedded and debug config text from key-value storage under two fixed keys. Each read
 * passes an empty string as the default.
 */
package unified.vpn.sdk

internal class DebugEmbeddedConfigFetcherUseCase(
    private val keyValueStorage: KeyValueStorage
) {

    fun loadEmbeddedConfig(): String =
        keyValueStorage.getString(EXTRA_EMBEDDED_CONFIG, "")

    fun loadDebugConfig(): String =
        keyValueStorage.getString(EXTRA_DEBUG_CONFIG, "")

    companion object {
        const val EXTRA_EMBEDDED_CONFIG = "sdk:config:extra:embedded:config"
        const val EXTRA_DEBUG_CONFIG = "sdk:config:extra:debug:config"
    }
}
