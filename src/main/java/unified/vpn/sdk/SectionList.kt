/*
 * Looks up config sections by descriptor, or gives them all keyed by name.
 */
package unified.vpn.sdk

interface SectionList {
    fun getSection(sectionDescriptor: SectionDescriptor): SectionData?

    fun getAllSections(): Map<String, SectionData>
}
