/*
 * Per-section metadata holding its id list, mapped by Gson to the "ids" key.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigSectionMeta(
    @SerializedName("ids") val ids: List<String>,
)
