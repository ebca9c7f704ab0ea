package unified.vpn.sdk

/**
 * Gives the user's access token, which is exchanged for a config token; empty when there is none.
 */
interface AccessTokenProvider {
    /**
     * Non-null by type, so "no token" has to be returned as "".
     */
    fun provide(): String
}
