/*
 * Loads config data from the backend with retries. Before each attempt it obtains a token through
 * ValidTokenUseCase, then sends it to TokenApi.check with the caller's parameters plus the app and
 * SDK versions.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.CancellationException

internal class ConfigDataLoaderUseCase(
    private val logger: Logger,
    private val validTokenUseCase: ValidTokenUseCase,
    private val tokenApi: TokenApi,
    private val appVersion: String,
    private val sdkVersion: String
) {

    /**
     * Returns null when no token is available or all three attempts fail; exceptions are logged,
     * never thrown, except a cancellation.
     */
    suspend fun load(
        params: Map<String, String>,
        analyticsBundle: Bundle,
        sectionVersions: Map<String, String>
    ): ConfigDataResponse? {
        var iteration = 0
        // Up to three attempts; an auth failure resets the token before the next one
        while (iteration++ < HermesConstants.MAX_RETRY_COUNT) {
            try {
                val token = validTokenUseCase.refreshToken(analyticsBundle)
                // An empty token ends loading at once instead of using up the remaining attempts.
                if (token.isEmpty()) {
                    return null
                }
                val totalParams = mutableMapOf<String, String>().apply {
                    putAll(params)
                    // These are added after params, so they replace any same-named keys the caller
                    // passed.
                    putAll(
                        mapOf(
                            TokenApi.ARG_APP_VERSION to appVersion,
                            TokenApi.ARG_SDK_VERSION to sdkVersion
                        )
                    )
                }
                val response = tokenApi.check(
                    token,
                    sectionVersions,
                    totalParams,
                    analyticsBundle
                )
                val exception = response.exceptionOrNull()
                // A 401 calls reset before the next attempt's refreshToken; any other failure
                // simply moves on to another attempt.
                if (exception is PartnerApiException && exception.code == 401) {
                    validTokenUseCase.reset()
                } else {
                    val data = response.getOrNull()
                    // A successful result with null data also counts as a failed attempt.
                    if (data != null) {
                        return data
                    }
                }
            } catch (e: Throwable) {
                // Rethrown so coroutine cancellation stops the loop instead of being logged and
                // retried.
                if (e is CancellationException) throw e
                logger.error(e)
            }
        }
        return null
    }
}
