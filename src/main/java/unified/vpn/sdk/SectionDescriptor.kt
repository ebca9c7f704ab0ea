package unified.vpn.sdk

/**
 * Names one config section; equal names are the same section.
 */
data class SectionDescriptor(
    val sectionName: String
)
