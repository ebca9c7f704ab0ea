/*
 * Holds config sections keyed by section name. It looks a section up by a descriptor's name and
 * can narrow the map to a list of descriptors.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class SectionListImpl(
    /**
     * A map of sections.
     * Key - section name.
     */
    @SerializedName(HermesConstants.SECTIONS_MAP)
    val sectionsMap: Map<String, SectionData>
) : SectionList {

    override fun getSection(sectionDescriptor: SectionDescriptor): SectionData? {
        return sectionsMap[sectionDescriptor.sectionName]
    }

    override fun getAllSections(): Map<String, SectionData> = sectionsMap

    /**
     * Keeps only the entries whose key matches a descriptor name. Descriptors with no matching
     * entry are skipped, and an empty list yields an empty map. copy returns a new instance and
     * leaves this one as it was.
     */
    fun filter(sectionDescriptor: List<SectionDescriptor>): SectionListImpl {
        val sectionNames = sectionDescriptor.map { it.sectionName }.toSet()
        return copy(
            sectionsMap = sectionsMap.filterKeys { sectionNames.contains(it) }
        )
    }

    val isEmpty: Boolean
        get() = sectionsMap.isEmpty()
}
