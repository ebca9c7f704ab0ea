/*
 * Builds analytics data for the `TokenApi` calls. One part is a copied bundle tagged with the
 * reason a token request was made. The other parts are `IAnalyticsExtender` lambdas that receive
 * tracking data and the typed response, then add extras or request and response events. Every
 * payload is stored as a JSON string produced by one shared Gson instance, under keys from
 * `TokenApiAnalyticsContract`.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

object TokenApiAnalytics {

    private val gson: Gson = Gson()

    fun forTokenRequest(
        bundle: Bundle,
        token: ConfigTokenResponse?
    ): Bundle {
        // Copies into a fresh bundle so the reason is not written into the caller's bundle.
        val newBundle = Bundle()
        newBundle.putAll(bundle)
        newBundle.putString(
            TokenApiAnalyticsContract.ARG_REASON,
            if (token == null) {
                TokenApiAnalyticsContract.REASON_ABSENT
            } else {
                TokenApiAnalyticsContract.REASON_EXPIRED
            }
        )
        return newBundle
    }

    fun forToken(): IAnalyticsExtender<ConfigTokenResponse> {
        return IAnalyticsExtender { trackingData, response ->
            val details = Bundle()
            // The response can be null. In that case an empty bundle is still added as extras.
            if (response != null) {
                details.putString(
                    TokenApiAnalyticsContract.ARG_DETAILS,
                    gson.toJson(
                        mapOf(
                            TokenApiAnalyticsContract.ARG_CREATE_TIME to response.creationTime,
                            TokenApiAnalyticsContract.ARG_EXPIRE_TIME to response.expireTime
                        )
                    )
                )
            }
            trackingData.addExtras(details)
        }
    }

    fun forCheck(
        destParams: Map<String, Any>
    ): IAnalyticsExtender<ConfigDataResponse> {
        // Records both sides of the check call as separate events, each as a JSON string under
        // `ARG_CONTENT`. The request side is the exact body map from `TokenApi.check`.
        return IAnalyticsExtender { trackingData, response ->
            val responseBundle = Bundle()
            responseBundle.putString(
                TokenApiAnalyticsContract.ARG_CONTENT,
                gson.toJson(
                    mapOf(
                        TokenApiAnalyticsContract.ARG_RESPONSE to response
                    )
                )
            )
            val requestBundle = Bundle()
            requestBundle.putString(
                TokenApiAnalyticsContract.ARG_CONTENT,
                gson.toJson(destParams)
            )
            trackingData.setEvents(
                mapOf(
                    TokenApiAnalyticsContract.EVENT_RESPONSE to responseBundle,
                    TokenApiAnalyticsContract.EVENT_REQUEST to requestBundle
                )
            )
        }
    }

    fun forGet(
        section: String,
        version: String
    ): IAnalyticsExtender<CallbackData> {
        // Ignores the response. The response event holds the requested section and version, so
        // section "vpn" with version "3" gives {"configs":{"vpn":{"version":"3"}}`. The request
        // event and the extras are empty bundles.
        return IAnalyticsExtender { trackingData, _ ->
            val bundle = Bundle()
            bundle.putString(
                TokenApiAnalyticsContract.ARG_CONTENT,
                gson.toJson(
                    mapOf(
                        TokenApiAnalyticsContract.ARG_CONFIGS to mapOf(
                            section to mapOf(TokenApiAnalyticsContract.ARG_VERSION to version)
                        )
                    )
                )
            )
            trackingData.setEvents(
                mapOf(
                    TokenApiAnalyticsContract.EVENT_RESPONSE to bundle,
                    TokenApiAnalyticsContract.EVENT_REQUEST to Bundle()
                )
            )
            trackingData.addExtras(Bundle())
        }
    }
}
