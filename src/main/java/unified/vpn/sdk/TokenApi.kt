/*
 * Wraps three callback-based calls on `CarrierBackend` as suspend functions that return `Result`
 * instead of throwing. The three calls post a user token, post configs and params under bearer
 * auth, and fetch a config body by version. Each call turns its arguments into a map and, for the
 * POSTs, serializes it with Gson. Each attaches an analytics extender from `TokenApiAnalytics` and
 * suspends until the backend calls `success` or `failure`. A backend error becomes
 * `Result.failure`. The only shared state is the injected backend and Gson instance.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TokenApi(
    private val backend: CarrierBackend,
    private val gson: Gson
) {

    /**
     * Puts the token in the JSON body, not in a header. For example, token "abc" with params {a=1}
     * is sent as {"auth_method":"user","auth_token":"abc","params":{"a":"1"}}.
     */
    suspend fun load(
        token: String,
        params: Map<String, String>,
        analyticsBundle: Bundle
    ): Result<ConfigTokenResponse> = suspendCoroutine { cont ->
        val destParams = mapOf(
            ARG_AUTH_METHOD to AUTH_METHOD_USER,
            ARG_AUTH_TOKEN to token,
            ARG_PARAMS to params
        )
        backend.postRequest(
            endpoint = ENDPOINT_TOKEN,
            body = gson.toJson(destParams),
            headers = emptyMap(),
            clazz = ConfigTokenResponse::class.java,
            analyticsBundle = analyticsBundle,
            analyticsExtender = TokenApiAnalytics.forToken(),
            encrypted = false,
            callback = object : Callback<ConfigTokenResponse> {
                // The coroutine stays suspended until the backend invokes one of these two
                // callbacks.
                override fun success(response: ConfigTokenResponse) {
                    cont.resume(Result.success(response))
                }

                override fun failure(exception: VpnException) {
                    // Turning `VpnException` into `Result.failure` lets callers branch on the
                    // result instead of catching.
                    cont.resume(Result.failure(exception))
                }
            }
        )
    }

    /**
     * Unlike `load`, the token goes only into the Authorization header as "Bearer <token>", and
     * the body holds just configs and params.
     */
    suspend fun check(
        token: String,
        configs: Map<String, String>,
        params: Map<String, String>,
        analyticsBundle: Bundle
    ): Result<ConfigDataResponse> = suspendCoroutine { cont ->
        val destParams = mapOf(
            ARG_CONFIGS to configs,
            ARG_PARAMS to params
        )
        backend.postRequest(
            endpoint = ENDPOINT_CHECK,
            body = gson.toJson(destParams),
            headers = mapOf(
                AUTH_HEADER to "Bearer $token"
            ),
            clazz = ConfigDataResponse::class.java,
            analyticsBundle = analyticsBundle,
            analyticsExtender = TokenApiAnalytics.forCheck(destParams),
            encrypted = false,
            callback = object : Callback<ConfigDataResponse> {
                override fun success(response: ConfigDataResponse) {
                    cont.resume(Result.success(response))
                }

                override fun failure(exception: VpnException) {
                    cont.resume(Result.failure(exception))
                }
            }
        )
    }

    /**
     * Fetches the raw body string without parsing. Only `version` is used in the URL, while
     * `section` is used only for analytics.
     */
    suspend fun get(
        section: String,
        version: String,
        analyticsBundle: Bundle
    ): Result<String> = suspendCoroutine { cont ->
        backend.getRequest(
            endpoint = "$ENDPOINT_GET$version",
            headers = emptyMap(),
            analyticsBundle = analyticsBundle,
            analyticsExtender = TokenApiAnalytics.forGet(
                section,
                version
            ),
            callback = object : Callback<CallbackData> {
                override fun success(response: CallbackData) {
                    cont.resume(Result.success(response.body))
                }

                override fun failure(exception: VpnException) {
                    cont.resume(Result.failure(exception))
                }
            }
        )
    }

    companion object {

        /**
         * These are relative paths passed to the backend as endpoints.
         */
        const val ENDPOINT_TOKEN = "/config/token"
        const val ENDPOINT_CHECK = "/config/check"
        const val ENDPOINT_GET = "/config/get/"

        /*parameters*/
        const val ARG_AUTH_METHOD = "auth_method"
        const val ARG_AUTH_TOKEN = "auth_token"
        const val ARG_PARAMS = "params"
        const val ARG_CONFIGS = "configs"
        const val ARG_APP_VERSION  = "app_version"
        const val ARG_SDK_VERSION = "sdk_version"


        /*enumerations*/
        const val AUTH_METHOD_USER = "user"
        /**
         * Used with the "Bearer " prefix in `check`.
         */
        const val AUTH_HEADER = "Authorization"
    }

}
