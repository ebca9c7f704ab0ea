/*
 * Holds the debug CDMS config file name as a constant.
 */
package unified.vpn.sdk

internal object DebugFileContract {

    object CDMS {
        const val DEBUG_CDMS_CONFIG_FILE = "whoami.json"
    }
}
