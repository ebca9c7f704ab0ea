/*
 * Carries request parameters and section names, read and written by Gson under fixed JSON keys.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class RequestData(
    @SerializedName("params")
    val params: Map<String, String>,
    @SerializedName("sections")
    val sections: List<String>
) {

    fun paramsHash(): String {
        // Sorting keys makes {b=2, a=1} give "a=1,b=2" whatever the map's order.
        return params.keys.toSortedSet()
            .joinToString(separator = ",") { key -> "$key=${params[key]}" }
    }
}
