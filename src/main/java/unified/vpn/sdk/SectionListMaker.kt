/*
 * Parses config JSON text into a TTL and a SectionListImpl. It reads request_interval and then,
 * for each entry under sections, reads the meta id and the value object. Each value is stored as a
 * JSON string in a SectionData keyed by the entry name.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.JsonObject

internal class SectionListMaker(
    private val gson: Gson
) {
    /**
     * @return Pair of ttl and [SectionListImpl]
     * Or null if has error
     */
    fun getFromConfig(configText: String?): Pair<Long, SectionListImpl>? {
        if(null == configText) return null

        // Any parse failure, missing key or wrong type makes the whole result null through the
        // catch below.
        return try {
            val configJson = gson.fromJson(configText, JsonObject::class.java)
            val sectionsMap = configJson
                .get(HermesConstants.SECTIONS)
                .asJsonObject.asMap()
            // A missing or non-numeric request_interval throws here and discards every section.
            val ttl = configJson[HermesConstants.REQUEST_INTERVAL].asLong

            val resMap = mutableMapOf<String, SectionData>()
            for (entry in sectionsMap.entries) {
                // A section without a meta.id string fails the whole parse, not only that section.
                val sectionMetaId = entry.value.asJsonObject
                    .get(HermesConstants.META)
                    .asJsonObject
                    .get(HermesConstants.ID)
                    .asString
                // Unlike the meta id, a missing or non-object value does not fail the parse. It
                // becomes an empty object, so its content is {}.
                val content = kotlin.runCatching {
                    entry.value.asJsonObject
                        .get(HermesConstants.VALUE)
                        .asJsonObject
                }.getOrElse {
                    JsonObject()
                }.toString()

                // The map key doubles as the section name, and meta holds only this one id.
                resMap[entry.key] = SectionData(
                    sectionName = entry.key,
                    content = content,
                    meta = SectionMeta(
                        ids = listOf(sectionMetaId)
                    )
                )

            }
            ttl to SectionListImpl(
                sectionsMap = resMap
            )
        } catch (ignored: Throwable) {
            null
        }
    }
}
