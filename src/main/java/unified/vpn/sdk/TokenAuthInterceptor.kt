/*
 * Adds a bearer token from ValidTokenUseCase to every outgoing OkHttp request and retries when the
 * server answers 401. One analytics bundle with a random attempt id is built per intercepted call
 * and reused for each token refresh within it.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.closeQuietly

class TokenAuthInterceptor(
    private val validTokenUseCase: ValidTokenUseCase
) : Interceptor {
    private fun refreshToken(analyticsBundle: Bundle): String {
        return validTokenUseCase.refreshToken(analyticsBundle)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response
        var countOfRequests = 0
        // Every retry of this request shares the same attempt_id, so the refresh calls can be
        // grouped together.
        val analyticsBundle = Bundle().apply {
            putString("attempt_id", UUID.randomUUID().toString())
        }
        // On 401 the cached token is dropped and the request is retried with a fresh one, up to three times.
        do {
            val token = refreshToken(analyticsBundle)
            val request = chain.request()
                .newBuilder()
                .header(
                    TokenApi.AUTH_HEADER,
                    "Bearer " + token
                )
                .build()
            response = chain.proceed(request)
            when (response.code) {
                401 -> {
                    validTokenUseCase.reset()
                    // Closing the rejected response frees its connection before the next proceed
                    // call.
                    runCatching { response.closeQuietly() }
                    countOfRequests++
                }
                else -> return response
            }
        } while (countOfRequests < 3)
        // After three 401s the request goes out once more unchanged, without the Authorization
        // header, and its response is returned whatever its code.
        return chain.proceed(chain.request())
    }
}
