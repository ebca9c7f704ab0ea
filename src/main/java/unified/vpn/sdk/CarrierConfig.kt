/*
 * Keeps carrier config sections current for subscribers and can also fetch them once on request.
 * Each fetch loads the sections, pushes the list into a replaying shared flow and saves it.
 * Subscribers collect a flow per callback that counts observers for each section under a mutex.
 * The first observer starts a loop that refetches whenever new params are triggered or after the
 * interval from the settings. Any fetch failure marks the observed sections as failed, so a later
 * subscriber forces a refetch. When the last observer leaves, the loop is cancelled.
 */
package unified.vpn.sdk

import androidx.annotation.VisibleForTesting
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import java.util.concurrent.ConcurrentHashMap

@Suppress(
    "LongParameterList",
    "TooManyFunctions",
    "TooGenericExceptionCaught"
)
/**
 * The class is its own coroutine scope on the IO dispatcher with a SupervisorJob, so one failing
 * child coroutine does not cancel the loop or the other callback jobs.
 */
internal class CarrierConfig(
    private val configTokenUseCase: ConfigTokenUseCase,
    private val configFetcherUseCase: ConfigFetcherUseCase,
    val configSettingsUseCase: ConfigSettingsUseCase,
    private val validTokenUseCase: ValidTokenUseCase,
    val storedSectionsReaderUseCase: StoredSectionsReaderUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val keyValueStorage: KeyValueStorage
) : Config, CoroutineScope {

    val logger: Logger = Logger.create("CarrierConfig")

    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    private val mutex = Mutex()

    /**
     * With replay 1 and DROP_OLDEST, emit never suspends here: a newer list simply replaces the
     * one kept for late subscribers.
     */
    private val innerConfigFlow =
        MutableSharedFlow<SectionListImpl>(
            replay = 1,
            extraBufferCapacity = 0,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    /**
     * The first subscriber first gets the stored list, then every fetched list. Equal consecutive
     * lists are dropped, and with Lazily sharing starts on the first subscriber and then keeps
     * running in this scope.
     */
    private val configFlow = innerConfigFlow
        .onStart { emit(storedSectionsDataUseCase.loadAll()) }
        .distinctUntilChanged()
        .onEach { logger.debug("emit from configObservable: $it") }
        .shareIn(this, SharingStarted.Lazily, 1)

    /**
     * There is no replay or buffer, so params emitted while the loop is not collecting are
     * dropped.
     */
    private val updateConfigTrigger =
        MutableSharedFlow<Map<String, String>>()

    /**
     * A section is a key only while at least one active sections flow asks for it; the values are
     * how many flows ask.
     */
    val sectionsByNumberOfObservers = ConcurrentHashMap<SectionDescriptor, Int>()

    /**
     * Used as a set: a key means the last loop fetch that covered the section failed.
     */
    val failedSections =
        ConcurrentHashMap<SectionDescriptor, Unit>()

    /**
     * A plain placeholder job, so the first startObservationLoop can cancel it without a null
     * check.
     */
    private var observingLoopJob: Job = Job()

    private val callbackJobs: MutableMap<Callback<SectionList>, Job> = mutableMapOf()

    override fun stop(sectionCallback: Callback<SectionList>) {
        // Cancelling the collection runs the flow's onCompletion, which lowers the observer counts
        // for that callback's sections.
        callbackJobs.remove(sectionCallback)?.cancel()
    }

    override fun saveEmbeddedConfig(embeddedConfig: String) {
        keyValueStorage.edit()
            .putString(DebugEmbeddedConfigFetcherUseCase.EXTRA_EMBEDDED_CONFIG, embeddedConfig)
            .apply()
    }

    override fun saveDebugConfig(debugConfig: String) {
        keyValueStorage.edit()
            .putString(DebugEmbeddedConfigFetcherUseCase.EXTRA_DEBUG_CONFIG, debugConfig)
            .apply()
    }

    override fun start(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>,
        sectionCallback: Callback<SectionList>
    ) {
        // Restarting the same callback first cancels its earlier collection, so its old sections
        // are released.
        callbackJobs[sectionCallback]?.cancel()
        callbackJobs[sectionCallback] = launch {
            getSectionsFlow(params, sectionDescriptors).collect { sections ->
                sectionCallback.success(sections)
            }
        }
    }

    /**
     * onStart registers the sections before upstream is collected. The filtered list serves only
     * to detect changes; the final map ignores it and rereads the stored data for the requested
     * sections.
     */
    private fun getSectionsFlow(
        params: Map<String, String>,
        sections: List<SectionDescriptor>
    ): Flow<SectionList> = configFlow
        .map { config -> config.filter(sections) }
        .filter { sections.all { section -> sectionsByNumberOfObservers.containsKey(section) } }
        .distinctUntilChanged()
        .onStart { startObservingSections(params, sections) }
        .onCompletion { stopObservingSections(sections) }
        .map { storedSectionsReaderUseCase.read(sections) }

    /**
     * Fire and forget: the params reach the loop only if it is collecting the trigger at that
     * moment.
     */
    override fun update(params: Map<String, String>) {
        launch {
            updateConfigTrigger.emit(params)
        }
    }

    private suspend fun startObservingSections(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>
    ) {
        mutex.withLock {
            // Checked before counting, so that only the observer that finds the map empty starts
            // the loop.
            val wasEmpty = sectionsByNumberOfObservers.isEmpty()
            var hasNewSection = false
            for (section in sectionDescriptors) {
                // A section already observed still counts as new while any requested section is
                // marked failed, so a late subscriber forces a refetch; one new section is enough.
                hasNewSection = hasNewSection || if (sectionsByNumberOfObservers.containsKey(section)) {
                    failedSections.keys.intersect(sectionDescriptors.toSet()).isNotEmpty()
                } else {
                    true
                }
                // For example, a section already watched by one flow goes from 1 to 2.
                sectionsByNumberOfObservers[section] =
                    sectionsByNumberOfObservers.getOrPut(section) { 0 } + 1
            }
            // While the loop runs, an update makes collectLatest cancel the current fetch or wait
            // and fetch again with the current keys.
            if (!wasEmpty) {
                if (hasNewSection) {
                    update(params)
                }
            } else {
                // The first observer starts the loop with its own params; later observers only
                // trigger updates, and the loop fetches every section observed at the time.
                startObservationLoop(params, sectionDescriptors)
            }
        }
    }

    /**
     * A one-off fetch that leaves the observer counts alone; errors from fetchConfig reach the
     * caller, and the result is read back from storage.
     */
    override suspend fun fetch(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>
    ): SectionList? {
        fetchConfig(params, sectionDescriptors)
        return storedSectionsReaderUseCase.read(sectionDescriptors)
    }

    @Suppress("MemberVisibilityCanBePrivate", "LongMethod", "UNUSED_PARAMETER")
    @VisibleForTesting
    suspend fun startObservationLoop(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>
    ) {
        // The loop does not use sectionDescriptors; it reads the observed keys anew on each pass.
        observingLoopJob.cancel()
        observingLoopJob =
            launch(coroutineContext) {
                // The first params go out once the trigger is subscribed, so an update that comes
                // while they are fetched is not lost.
                updateConfigTrigger
                    .onSubscription { emit(params) }
                    .collectLatest { currentParams ->
                        try {
                            // The key list is a snapshot, so sections added during the fetch wait
                            // for the next trigger.
                            fetchConfig(currentParams, sectionsByNumberOfObservers.keys.toList())
                            // A successful fetch clears the failure mark for every observed
                            // section.
                            sectionsByNumberOfObservers.forEach { (section, _) ->
                                failedSections.remove(section)
                            }
                        } catch (e: Exception) {
                            // This happens when newer params or a stop cancel the block; the
                            // cancelled coroutine still ends at the delay below.
                            if (e is CancellationException) {
                                logger.debug("Configs canceled", e)
                            } else {
                                logger.error("Failed to fetch config", e)
                                // Only the sections observed at this point are marked; the next
                                // start that shares any of them will refetch.
                                sectionsByNumberOfObservers.forEach { (section, _) ->
                                    failedSections[section] = Unit
                                }
                            }
                        }
                        // requestInterval counts seconds, so the default of 900 becomes a delay of
                        // 900,000 ms.
                        val settings = configSettingsUseCase.load()
                        val interval = settings.requestInterval
                        logger.debug("Periodic update for params $currentParams, interval: $interval")
                        @Suppress("MagicNumber")
                        delay(interval * 1_000)
                        // Re-trigger from the loop scope so the next update restarts this block
                        this@launch.launch { updateConfigTrigger.emit(currentParams) }
                    }
            }
    }

    suspend fun fetchConfig(
        params: Map<String, String>,
        sectionDescriptors: List<SectionDescriptor>
    ) {
        // If load throws, nothing is emitted or saved and the caller sees the error.
        val sections = configFetcherUseCase.load(params, sectionDescriptors)
        // Observers reread each section's data, which load has stored already; saveAll keeps the
        // whole list that a later start first emits.
        innerConfigFlow.emit(sections)
        storedSectionsDataUseCase.saveAll(sections)
        logger.info("Hermes config updated, check dump")
    }

    private suspend fun stopObservingSections(sectionDescriptors: List<SectionDescriptor>) {
        // Also runs when the flow is cancelled, so the lock is taken without cancellation.
        withContext(NonCancellable) { mutex.withLock {
            for (section in sectionDescriptors) {
                // The count is lowered per section: 3 becomes 2, 1 removes the key, and a missing
                // key only logs a warning.
                when (val observers = sectionsByNumberOfObservers[section] ?: 0) {
                    0 -> logger.warning("There aren't any observers for $section section")
                    1 -> sectionsByNumberOfObservers.remove(section)
                    else -> sectionsByNumberOfObservers[section] = observers - 1
                }
            }
            // The next start then finds the map empty and starts a new loop.
            if (sectionsByNumberOfObservers.isEmpty()) {
                observingLoopJob.cancel()
            }
        } }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun reset() {
        // The token is reset at once, while the stored sections and debug values are cleared later
        // in this scope; running observers are not stopped.
        configTokenUseCase.reset()
        launch {
            storedSectionsDataUseCase.clearSectionsData()
            keyValueStorage.edit()
                .putString(DebugEmbeddedConfigFetcherUseCase.EXTRA_DEBUG_CONFIG, null)
                .apply()
            keyValueStorage.edit()
                .putString(DebugEmbeddedConfigFetcherUseCase.EXTRA_EMBEDDED_CONFIG, null)
                .apply()
        }
    }

    companion object {
        /**
         * 15 minutes, that is 900 seconds.
         */
        const val DEFAULT_UPDATE_INTERVAL_SECONDS = 15 * 60L
    }

    /**
     * Each call builds a new interceptor around the same validTokenUseCase.
     */
    override fun getTokenInterceptor(): Interceptor = TokenAuthInterceptor(validTokenUseCase)
}
