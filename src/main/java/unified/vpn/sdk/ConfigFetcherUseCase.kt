/*
 * Loads configuration sections on the IO dispatcher and returns whatever sections are then read
 * back from storage. A debug config is tried first. If it yields nothing, stored section versions
 * go to the remote loader. If the remote response is null, an embedded config is used instead.
 * Each source ends in processConfig, which stores the TTL as the request interval, saves section
 * ids metadata and fetches sections that have a non-empty version hash. After any of these paths,
 * the result is read by storedSectionsReaderUseCase, so it can include data stored by earlier
 * calls when nothing new arrived.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigFetcherUseCase(
    private val configSettingsUseCase: ConfigSettingsUseCase,
    private val configDataLoaderUseCase: ConfigDataLoaderUseCase,
    private val sectionsFetcherUseCase: SectionsFetcherUseCase,
    private val storedSectionsVersionUseCase: StoredSectionsVersionUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase,
    private val storedSectionsReaderUseCase: StoredSectionsReaderUseCase,
    private val embeddedDebugConfigFetcher: DebugEmbeddedConfigFetcherUseCase,
    private val sectionListMaker: SectionListMaker,
) {

     suspend fun load(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>,
    ): SectionListImpl = withContext(Dispatchers.IO) {
        // One random attempt id per load call is carried in this bundle to every downstream loader
        // and fetcher call.
        val analyticsBundle = Bundle().apply {
            putString("attempt_id", UUID.randomUUID().toString())
        }
        // A debug config, when present, takes precedence over the remote one
        val pairTtlConfig =
            sectionListMaker.getFromConfig(embeddedDebugConfigFetcher.loadDebugConfig())
        if (pairTtlConfig != null) {
            Log.d("whoami_embedded", "working with whoami.json")
            processWithFallbackAndDebugConfigs(pairTtlConfig, analyticsBundle)
        } else {
            Log.d("whoami_embedded", "working with load sections")
            val storedVersions = storedSectionsVersionUseCase.load(sectionDescriptors)
            val response: ConfigDataResponse? =
                configDataLoaderUseCase.load(params, analyticsBundle, storedVersions)

            if (response != null) {
                processConfig(
                    configs = response.configs,
                    analyticsBundle = analyticsBundle,
                    ttl = response.ttl
                )
            } else {
                Log.d("whoami_embedded", "working with fallback as response == null")

                // If the embedded config also yields null, processWithFallbackAndDebugConfigs
                // returns at once and only previously stored sections are read.
                val pairTtlConfig =
                    sectionListMaker.getFromConfig(embeddedDebugConfigFetcher.loadEmbeddedConfig())
                processWithFallbackAndDebugConfigs(
                    pairTtlConfig,
                    analyticsBundle
                )
            }
        }
        val res = storedSectionsReaderUseCase.read(sectionDescriptors)
        Log.d("whoami", "SectionList rslt : " + res)
        res
    }

    private suspend fun processConfig(
        configs: Map<String, ConfigDataSection>?,
        analyticsBundle: Bundle,
        ttl: Long
    ) {
        // The TTL is stored before configs are examined, so it is saved even when configs is null
        // or empty.
        configSettingsUseCase.store(
            CdmsConfig(requestInterval = ttl)
        )

        val versionsToFetch = mutableMapOf<String, String>()
        val sectionsMeta = mutableMapOf<String, ConfigSectionMeta>()

        // For example, version "abc" with ids [x] both schedules a fetch and saves meta, while
        // version "" with ids [x] only saves meta.
        configs?.forEach { (section, data) ->
            data.version?.let { hash ->
                if (hash.isNotEmpty()) {
                    versionsToFetch[section] = hash
                }
            }
            data.ids?.let {
                sectionsMeta[section] = ConfigSectionMeta(ids = it)
            }
        }

        if (sectionsMeta.isNotEmpty()) {
            storedSectionsMetaUseCase.save(sectionsMeta)
        }

        // With no non-empty version hashes there is nothing to fetch, so the sections fetcher is
        // not called.
        if (versionsToFetch.isEmpty()) {
            return
        }
        sectionsFetcherUseCase.loadSections(
            analyticsBundle = analyticsBundle,
            sections = versionsToFetch
        )
    }

    private suspend fun processWithFallbackAndDebugConfigs(
        pairTtlConfig: Pair<Long, SectionListImpl>?,
        analyticsBundle: Bundle
    ) {
        if (pairTtlConfig == null) return
        Log.d("whoami_embedded", "pairTtlConfig != null is true")

        val sectionList = pairTtlConfig.second
        // Versions are set to null so processConfig saves only ids metadata and schedules no
        // fetch; section contents are saved directly below instead.
        val map = sectionList.sectionsMap.mapValues {
            ConfigDataSection(
                error = null,
                version = null,
                ids = it.value.meta.ids
            )
        }
        processConfig(
            configs = map,
            analyticsBundle = analyticsBundle,
            ttl = pairTtlConfig.first
        )
        // Runs after processConfig, so the TTL and ids metadata are stored before the section
        // contents are saved.
        sectionList.sectionsMap.forEach { (name, section) ->
            sectionsFetcherUseCase.saveSection(name, section.content)
        }
        Log.d("whoami_embedded", "from file parsed : $sectionList")
    }
}
