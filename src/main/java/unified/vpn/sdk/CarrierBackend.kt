package unified.vpn.sdk

import android.os.Bundle

/**
 * Sends requests to the config server. The reply is parsed into clazz; after it the backend calls
 * the analyticsExtender with a new TrackingData and the reply, or null on failure.
 */
interface CarrierBackend {
    /**
     * Silences the detekt warning for eight parameters; merging them would change every
     * implementation.
     */
    @Suppress("LongParameterList")
    fun <T> postRequest(
        endpoint: String,
        body: String,
        headers: Map<String, String>,
        clazz: Class<T>,
        analyticsBundle: Bundle,
        analyticsExtender: IAnalyticsExtender<T>,
        encrypted: Boolean,
        callback: Callback<T>
    )

    /**
     * Takes no clazz: the reply comes back unparsed, as CallbackData.
     */
    fun getRequest(
        endpoint: String,
        headers: Map<String, String>,
        analyticsBundle: Bundle,
        analyticsExtender: IAnalyticsExtender<CallbackData>,
        callback: Callback<CallbackData>
    )
}

/**
 * The raw body of a reply.
 */
class CallbackData(val body: String)
