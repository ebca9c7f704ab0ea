package unified.vpn.sdk

import okhttp3.Interceptor

/**
 * The config of one carrier: fetches its sections once or serves them as they change.
 */
interface Config {
    suspend fun fetch(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>
    ): SectionList?

    fun start(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>,
        sectionCallback: Callback<SectionList>
    )

    fun stop(sectionCallback: Callback<SectionList>)

    /**
     * The tests expect started callbacks to receive changed sections after this call.
     */
    fun update(params: Map<String, String>)

    fun reset()

    fun saveEmbeddedConfig(embeddedConfig: String)

    fun saveDebugConfig(debugConfig: String)

    /**
     * Adds a Bearer token to OkHttp calls and renews it after a 401.
     */
    fun getTokenInterceptor(): Interceptor
}
