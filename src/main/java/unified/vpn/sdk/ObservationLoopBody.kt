/*
 * Polls configuration while the scope is active: each pass fetches all observed sections, records
 * whether this loop's sections succeeded in config.failedSections, then waits the configured
 * interval before repeating.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ObservationLoopBody(
    private val scope: CoroutineScope,
    private val config: CarrierConfig,
    private val sectionDescriptors: List<SectionDescriptor>
) : suspend (Map<String, String>) -> Unit {
    override suspend fun invoke(currentParams: Map<String, String>) {
        while (scope.isActive) {
            runCatching {
                config.fetchConfig(
                    currentParams,
                    config.sectionsByNumberOfObservers.keys.toList()
                )

                // A successful fetch clears any earlier failure mark for these sections.
                sectionDescriptors.forEach {
                    config.failedSections.remove(it)
                }
            }.onFailure { throwable ->
                sectionDescriptors.forEach {
                    config.failedSections[it] = Unit
                }
                config.logger.error(throwable)
            }

            val cdmsConfig = config.configSettingsUseCase.load()
            // The interval is reloaded every pass and read as seconds, so 30 waits 30000 ms.
            delay(TimeUnit.SECONDS.toMillis(cdmsConfig.requestInterval))
        }
    }
}
