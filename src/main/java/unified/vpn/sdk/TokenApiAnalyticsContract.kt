/*
 * Gives `TokenApiAnalytics` one shared set of key names and values for tracking bundles.
 */
package unified.vpn.sdk

/**
 * Constants for analytics occurred while using token-based api
 */
internal class TokenApiAnalyticsContract {

    companion object {

        /*parameters*/
        internal const val ARG_DETAILS = "details"
        internal const val ARG_CREATE_TIME = "create_time"
        internal const val ARG_EXPIRE_TIME = "expire_time"
        internal const val ARG_RESPONSE = "response"
        internal const val ARG_CONTENT = "api_content"
        internal const val ARG_CONFIGS = "configs"
        internal const val ARG_VERSION = "version"

        /**
         * These are the event names used as keys in `setEvents`, and `ARG_CONTENT` is the key
         * inside each event bundle.
         */
        internal const val EVENT_RESPONSE = "api_response"
        internal const val EVENT_REQUEST = "api_request"

        internal const val ARG_REASON = "reason"

        /*reasons*/
        internal const val REASON_ABSENT = "absent"
        internal const val REASON_EXPIRED = "expired"
    }
}
