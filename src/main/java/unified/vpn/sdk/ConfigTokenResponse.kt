/*
 * Holds a config token and its creation and expiry times in seconds, mapped from JSON by Gson, and
 * tells whether the token is near expiry.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConfigTokenResponse(
    @SerializedName("create_time") val creationTime: Long,
    @SerializedName("expire_time") val expireTime: Long,
    @SerializedName("token") val token: String,
) {
    val expireTimeMs: Long
        get() = expireTime * 1000

    /**
     * The token counts as expired once the current time passes expiry minus TOKEN_WINDOW. For
     * example, an expire_time of 100 gives 100000 ms before the window is subtracted.
     */
    fun isExpired(): Boolean =
        expireTimeMs -
            TokenContract.TOKEN_WINDOW < System.currentTimeMillis()
}
