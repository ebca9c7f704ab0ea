/*
 * Holds a single request interval value for this config.
 */
package unified.vpn.sdk

data class CdmsConfig(
    val requestInterval: Long
)
