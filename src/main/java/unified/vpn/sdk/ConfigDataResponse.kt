/*
 * Gson model of a config reply: named sections and a ttl.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConfigDataResponse(
    @SerializedName("configs")
    val configs: Map<String, ConfigDataSection>?,
    @SerializedName("ttl")
    val ttl: Long
)
