/*
 * Fetches one version of a named section through TokenApi and passes the analytics bundle along.
 * The result is unwrapped with getOrNull, so a failure gives null.
 */
package unified.vpn.sdk

import android.os.Bundle

internal class SectionVersionLoaderUseCase(
    private val tokenApi: TokenApi
) {

    suspend fun load(analyticsBundle: Bundle, section: String, version: String): String? {
        return tokenApi.get(
            section,
            version,
            analyticsBundle
        ).getOrNull()
    }
}
