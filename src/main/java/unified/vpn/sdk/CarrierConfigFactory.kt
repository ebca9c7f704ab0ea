/*
 * Builds a Config for one carrier by constructing each use case by hand and wiring them together.
 * A single ConfigStorageRepository, built with the carrier name, is shared by the token, section
 * and settings use cases. A single TokenApi serves token fetching, section version loading and
 * config data loading. The dependents therefore read and write the same stored state and talk to
 * the same backend.
 */
package unified.vpn.sdk

import com.google.gson.Gson

class CarrierConfigFactory {

    companion object {
        private val logger = Logger.create("CarrierConfig")

        fun create(
            opts: Map<String, Any>,
            gson: Gson,
            tokenRepository: AccessTokenProvider,
            keyValueStorage: KeyValueStorage,
            carrier: String,
            appVersion: String,
            sdkVersion: String
        ): Config {
            val storage = ConfigStorageRepository(keyValueStorage, carrier, gson)
            val configTokenUseCase = ConfigTokenUseCase(storage)
            // opts must map "backend" to a CarrierBackend; a missing or differently typed value
            // makes this cast throw.
            val backend = opts["backend"] as CarrierBackend
            val tokenApi = TokenApi(backend, gson)
            val tokenFetchUseCase = TokenFetchUseCase(tokenApi, tokenRepository, storage)
            val validTokenUseCase = ValidTokenUseCase(configTokenUseCase, tokenFetchUseCase)
            val sectionVersionLoaderUseCase = SectionVersionLoaderUseCase(tokenApi)
            val sectionsFetcherUseCase = SectionsFetcherUseCase(sectionVersionLoaderUseCase, storage)
            val storedSectionsVersionUseCase = StoredSectionsVersionUseCase(storage)
            val storedSectionsDataUseCase = StoredSectionsDataUseCase(storage)
            val storedSectionsMetaUseCase = StoredSectionsMetaUseCase(storage)
            // appVersion and sdkVersion reach only this loader, which adds them to each config
            // request.
            val configDataLoaderUseCase = ConfigDataLoaderUseCase(
                logger,
                validTokenUseCase,
                tokenApi,
                appVersion,
                sdkVersion
            )
            val storedSectionsReaderUseCase = StoredSectionsReaderUseCase(
                storedSectionsDataUseCase,
                storedSectionsMetaUseCase
            )
            val configSettingsUseCase = ConfigSettingsUseCase(storage)
            // Gets the raw keyValueStorage rather than the repository built with carrier.
            val debugEmbeddedConfigFetcher = DebugEmbeddedConfigFetcherUseCase(keyValueStorage)
            val configFetcherUseCase = ConfigFetcherUseCase(
                configSettingsUseCase,
                configDataLoaderUseCase,
                sectionsFetcherUseCase,
                storedSectionsVersionUseCase,
                storedSectionsMetaUseCase,
                storedSectionsReaderUseCase,
                debugEmbeddedConfigFetcher,
                SectionListMaker(gson)
            )
            // Passes the same use case instances the fetcher chain holds, rather than new ones.
            return CarrierConfig(
                configTokenUseCase,
                configFetcherUseCase,
                configSettingsUseCase,
                validTokenUseCase,
                storedSectionsReaderUseCase,
                storedSectionsDataUseCase,
                keyValueStorage
            )
        }
    }
}
