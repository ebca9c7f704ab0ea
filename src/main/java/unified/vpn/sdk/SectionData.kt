package unified.vpn.sdk

/**
 * One section's JSON content and the ids the server lists for it.
 */
data class SectionData(
    val sectionName: String,
    val content: String,
    val meta: SectionMeta
)

/**
 * ids is empty when no meta is stored for the section.
 */
data class SectionMeta(
    val ids: List<String>
)
