/*
 * Maps a JSON test id and group id. The constructor defaults are an empty name and group A.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class Experiment(
    @SerializedName(HermesConstants.TEST_ID) val name: String = "",
    @SerializedName(HermesConstants.GROUP_ID) val group: String = HermesConstants.DEFAULT_GROUP_ID
)
