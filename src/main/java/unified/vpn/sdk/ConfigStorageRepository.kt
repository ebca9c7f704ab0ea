package unified.vpn.sdk

import com.google.gson.Gson

/**
 * The stored state of one carrier, kept as JSON in the KeyValueStorage under keys that carry the
 * carrier, so carriers sharing one storage don't see each other's data.
 */
class ConfigStorageRepository(
    private val keyValueStorage: KeyValueStorage,
    private val carrier: String,
    private val gson: Gson
) {

    fun loadTokenData(): ConfigTokenResponse? = load(TOKEN, ConfigTokenResponse::class.java)

    /**
     * A null token clears the stored one.
     */
    fun saveTokenData(tokenData: ConfigTokenResponse?) = save(TOKEN, tokenData)

    fun loadConfig(): CdmsConfig? = load(CONFIG, CdmsConfig::class.java)

    fun saveConfig(config: CdmsConfig) = save(CONFIG, config)

    internal fun loadSections(): SectionListImpl? = load(SECTIONS, SectionListImpl::class.java)

    internal fun saveSections(sections: SectionListImpl) = save(SECTIONS, sections)

    /**
     * "" when the section has no stored data.
     */
    fun getSectionData(section: String): String = get("$DATA$section")

    fun updateSectionData(section: String, data: String) = put("$DATA$section", data)

    /**
     * "" when the section was never downloaded.
     */
    fun getSectionVersion(section: String): String = get("$VERSION$section")

    fun updateSectionVersion(section: String, version: String) = put("$VERSION$section", version)

    internal fun getSectionMeta(section: String): ConfigSectionMeta? =
        load("$META$section", ConfigSectionMeta::class.java)

    internal fun updateSectionMeta(section: String, meta: ConfigSectionMeta) = save("$META$section", meta)

    /**
     * An empty stored string reads as null, so a removed key and a never-saved key look alike;
     * malformed JSON throws from Gson instead of giving null.
     */
    private fun <T> load(name: String, clazz: Class<T>): T? =
        get(name).takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, clazz) }

    /**
     * A null value stays null, which makes the editor remove the key.
     */
    private fun save(name: String, value: Any?) = put(name, value?.let { gson.toJson(it) })

    private fun get(name: String): String = keyValueStorage.getString(key(name), "")

    /**
     * Each put is its own edit, so saving several values is not atomic.
     */
    private fun put(name: String, value: String?) =
        keyValueStorage.edit().putString(key(name), value).apply()

    /**
     * Example: carrier "c" and the data of section vpn give "sdk:config:c:data:vpn".
     */
    private fun key(name: String) = "sdk:config:$carrier:$name"

    private companion object {
        const val TOKEN = "token"
        const val CONFIG = "settings"
        const val SECTIONS = "sections"
        /**
         * The prefixes end in ':' so that the section name follows them directly in the key.
         */
        const val DATA = "data:"
        const val VERSION = "version:"
        const val META = "meta:"
    }
}
