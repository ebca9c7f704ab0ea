package unified.vpn.sdk

/**
 * String storage that the library's caller hands in.
 */
interface KeyValueStorage {
    /**
     * Gives default for a missing key, so the result is never null.
     */
    fun getString(key: String, default: String): String

    fun edit(): Editor

    interface Editor {
        /**
         * A null value removes the key.
         */
        fun putString(key: String, value: String?): Editor

        fun apply()
    }
}
