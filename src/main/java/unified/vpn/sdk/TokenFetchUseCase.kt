/*
 * Exchanges the provider's access token for a config token through TokenApi. It saves the full
 * token data and returns only the token string.
 */
package unified.vpn.sdk

import android.os.Bundle

class TokenFetchUseCase(
    private val tokenApi: TokenApi,
    private val tokenRepository: AccessTokenProvider,
    private val configStorageRepository: ConfigStorageRepository
) {

    suspend fun load(params: Map<String, String>, analyticsBundle: Bundle): Result<String> {
        val accessToken = tokenRepository.provide()
        // Without an access token, no call is made and the result is a success holding an empty
        // string.
        if (accessToken.isEmpty()) {
            return Result.success("")
        }

        return tokenApi
            .load(accessToken, params, analyticsBundle)
            .onSuccess { tokenData ->
                configStorageRepository.saveTokenData(tokenData)
            }
            .map {
                it.token
            }
    }
}
