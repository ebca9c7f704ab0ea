/*
 * Stand-in for the SDK's own KeyValueStorage, which is not part of this code: it hands on to
 * Android's SharedPreferences.
 */
package unified.vpn.sdk

import android.content.SharedPreferences

class PreferencesKeyValueStorage(private val preferences: SharedPreferences) : KeyValueStorage {

    override fun getString(key: String, default: String): String =
        preferences.getString(key, default) ?: default

    override fun edit(): KeyValueStorage.Editor = object : KeyValueStorage.Editor {
        private val editor = preferences.edit()

        override fun putString(key: String, value: String?): KeyValueStorage.Editor {
            editor.putString(key, value)
            return this
        }

        override fun apply() = editor.apply()
    }
}
