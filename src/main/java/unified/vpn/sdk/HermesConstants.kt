/*
 * Collects the JSON keys that SectionListMaker and the section classes read from a Hermes config.
 * It also holds the default group and the retry count.
 */
package unified.vpn.sdk

internal object HermesConstants {
    const val SECTIONS = "sections"
    const val GROUP_ID = "group_id"
    const val DEFAULT_GROUP_ID = "A"
    const val ID = "id"
    const val META = "meta"
    const val SECTIONS_MAP = "sections_map"
    const val TEST_ID = "test_id"
    const val VALUE = "value"

    /**
     * Default count of retry requests to Hermes
     */
    const val MAX_RETRY_COUNT = 3

    /**
     * Key of the TTL, which SectionListMaker reads as a Long.
     */
    const val REQUEST_INTERVAL = "request_interval"
}
