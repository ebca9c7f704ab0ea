/*
 * Returns a usable token string. It reuses the cached token until that token is missing or
 * expired, and otherwise blocks while TokenFetchUseCase loads a new one.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking

class ValidTokenUseCase(
    private val readTokenUseCase: ConfigTokenUseCase,
    private val tokenFetchUseCase: TokenFetchUseCase
) {
    fun refreshToken(analyticsBundle: Bundle): String {
        val cachedToken: ConfigTokenResponse? = readTokenUseCase.read()
        if (cachedToken == null || cachedToken.isExpired()) {
            // The Result of load is discarded. The token is read again afterwards, giving an empty
            // string if read returns null.
            runBlocking {
                tokenFetchUseCase.load(
                    params = emptyMap(),
                    analyticsBundle = TokenApiAnalytics.forTokenRequest(analyticsBundle, cachedToken)
                )
            }
            return readTokenUseCase.read()?.token.orEmpty()
        } else {
            return cachedToken.token
        }
    }

    /**
     * TokenAuthInterceptor calls this after each 401 response.
     */
    fun reset() {
        readTokenUseCase.reset()
    }
}
