package unified.vpn.sdk

/**
 * Base type of every failure a Callback receives; cause keeps the wrapped error.
 */
open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/**
 * A request the server answered with an error; code is its HTTP status.
 */
class PartnerApiException(val code: Int, message: String?) : VpnException(message)
