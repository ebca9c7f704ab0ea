/*
 * Receives a request's outcome: its response on success, or a VpnException on failure.
 */
package unified.vpn.sdk

interface Callback<T> {
    fun success(response: T)

    fun failure(exception: VpnException)
}
