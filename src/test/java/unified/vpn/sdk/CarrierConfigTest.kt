/*
 * Runs the Config that CarrierConfigFactory builds against an in-process ConfigServerBackend, with
 * Robolectric's SharedPreferences as storage. Each test counts the endpoints the server logged to
 * see which requests a job made, and reads storage back to see what it kept or cleared. JUnit
 * makes a new instance per test, so the server, config and access token start anew each time.
 */
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each job of the Config that CarrierConfigFactory builds, against the stubs/ config server.
 */
@RunWith(RobolectricTestRunner::class)
class CarrierConfigTest {

    /**
     * Two sections, so a first fetch downloads content twice; the ids become each section's
     * meta.ids.
     */
    private val server = ConfigServerBackend().apply {
        setSection("vpn", WIREGUARD, listOf("vpn-1"))
        setSection("ads", """{"enabled":false}""", listOf("ads-1"))
    }
    private val storage = PreferencesKeyValueStorage(
        RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    )
    /**
     * A var, because the provider reads it on every call, so a test can blank it before the config
     * asks for a token.
     */
    private var accessToken = "access"
    /**
     * The carrier is "carrier", the same one ConfigStorageRepository is given later to read what
     * this config stored.
     */
    private val config = CarrierConfigFactory.create(
        mapOf("backend" to server),
        Gson(),
        object : AccessTokenProvider {
            override fun provide() = accessToken
        },
        storage,
        "carrier",
        "1.0",
        "2.0"
    )
    private val sections = listOf(SectionDescriptor("vpn"), SectionDescriptor("ads"))

    /**
     * The !! makes a null list fail the test with an exception instead of an assertion.
     */
    private fun fetch(): Map<String, SectionData> =
        runBlocking { config.fetch(emptyMap(), sections)!!.getAllSections() }

    /**
     * Counts by prefix, since a content download is logged as ENDPOINT_GET followed by the
     * version.
     */
    private fun count(endpoint: String) = server.requests.count { it.startsWith(endpoint) }

    @Test
    fun fetchReturnsSectionsAndDownloadsOnlyNewVersions() {
        val fetched = fetch()
        assertEquals(WIREGUARD, fetched["vpn"]?.content)
        assertEquals(listOf("ads-1"), fetched["ads"]?.meta?.ids)
        // One download per section.
        assertEquals(2, count(TokenApi.ENDPOINT_GET))

        // An unchanged server gives equal sections and no new downloads, so the count stays at
        // two.
        assertEquals(fetched, fetch())
        assertEquals(2, count(TokenApi.ENDPOINT_GET))
    }

    @Test
    fun startDeliversSectionsAndChangesUntilStopped() {
        // A blocking queue lets the test wait, with a timeout, for each list the callback
        // delivers.
        val received = LinkedBlockingQueue<SectionList>()
        val callback = object : Callback<SectionList> {
            override fun success(response: SectionList) = received.put(response)

            override fun failure(exception: VpnException) = fail(exception.message)
        }
        // Earlier lists may still carry the old content, so lists are skipped until the vpn
        // content matches; 10 s without any list fails the test.
        fun awaitVpn(content: String) {
            while (true) {
                val list = received.poll(10, TimeUnit.SECONDS)
                assertNotNull("no vpn section $content", list)
                if (list!!.getAllSections()["vpn"]?.content == content) return
            }
        }
        config.start(emptyMap(), sections, callback)
        awaitVpn(WIREGUARD)
        // New content has a new version on the server, which update is expected to bring to the
        // callback.
        server.setSection("vpn", OPENVPN, listOf("vpn-2"))
        config.update(mapOf("country" to "de"))
        awaitVpn(OPENVPN)

        // After stop, a further change and update must deliver nothing within 2 s.
        config.stop(callback)
        server.setSection("vpn", WIREGUARD, listOf("vpn-3"))
        config.update(emptyMap())
        assertNull(received.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun laterObserverGetsItsNewSectionFetched() {
        val received = LinkedBlockingQueue<Map<String, SectionData>>()
        // Each call registers its own callback, all feeding the one queue.
        fun observe(vararg names: String) = config.start(
            emptyMap(),
            names.map { SectionDescriptor(it) },
            object : Callback<SectionList> {
                override fun success(response: SectionList) = received.put(response.getAllSections())

                override fun failure(exception: VpnException) = fail(exception.message)
            }
        )
        fun await(section: String) {
            do {
                val got = received.poll(10, TimeUnit.SECONDS)
                assertNotNull("no $section section", got)
            } while (!got!!.containsKey(section))
        }
        observe("vpn")
        await("vpn")
        // dns is added only after the first delivery and no earlier observer asked for it; the
        // test passes once some delivered list contains it.
        server.setSection("dns", """{"servers":[]}""", listOf("dns-1"))
        observe("dns", "vpn")
        await("dns")
    }

    @Test
    fun resetAsksForNewTokenAndClearsStoredConfigs() {
        // Fetching first leaves stored section data and a token for reset to clear.
        fetch()
        config.saveDebugConfig(debugConfig("debug"))
        config.saveEmbeddedConfig(debugConfig("embedded"))
        config.reset()
        val repository = ConfigStorageRepository(storage, "carrier", Gson())
        val extras = DebugEmbeddedConfigFetcherUseCase(storage)
        // Polls for up to 5 s, so clearing need not be finished when reset returns.
        val deadline = System.currentTimeMillis() + 5_000
        while (repository.getSectionData("vpn").isNotEmpty() ||
            extras.loadDebugConfig().isNotEmpty() || extras.loadEmbeddedConfig().isNotEmpty()
        ) {
            assertTrue("stored configs not cleared", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // ads data is cleared too, not only vpn.
        assertEquals("", repository.getSectionData("ads"))

        fetch()
        // A second token request shows that reset also dropped the stored token.
        assertEquals(2, count(TokenApi.ENDPOINT_TOKEN))
    }

    @Test
    fun embeddedConfigServesWithoutAccessToken() {
        // The server refuses a token with 401 when the access token is empty.
        accessToken = ""
        config.saveEmbeddedConfig(debugConfig("embedded"))
        val vpn = fetch()["vpn"]
        // The section's value object becomes its content and meta.id its single id.
        assertEquals("""{"protocol":"embedded"}""", vpn?.content)
        assertEquals(listOf("embedded-id"), vpn?.meta?.ids)
        // No request at all: the embedded config answers without a token or a check.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun debugConfigWinsUnlessMalformed() {
        config.saveDebugConfig(debugConfig("debug"))
        assertEquals("""{"protocol":"debug"}""", fetch()["vpn"]?.content)
        // The debug config is served without contacting the server.
        assertTrue(server.requests.isEmpty())

        // A truncated debug config is passed over and the fetch falls back to the server's
        // content.
        config.saveDebugConfig("""{"sections":""")
        assertEquals(WIREGUARD, fetch()["vpn"]?.content)
    }

    @Test
    fun tokenInterceptorSignsAndRenewsTokenOn401() {
        MockWebServer().use { web ->
            val client = OkHttpClient.Builder().addInterceptor(config.getTokenInterceptor()).build()
            // Queues the given codes, makes one call, and returns the Authorization header of each
            // request that call produced, one per code.
            fun call(vararg codes: Int): List<String?> {
                codes.forEach { web.enqueue(MockResponse().setResponseCode(it)) }
                client.newCall(Request.Builder().url(web.url("/")).build()).execute().close()
                return codes.map { web.takeRequest().getHeader("Authorization") }
            }
            // A 401 makes the interceptor retry, so two requests arrive with different tokens,
            // both issued by the backend.
            val (rejected, renewed) = call(401, 200)
            assertTrue(rejected!!.removePrefix("Bearer ") in server.tokens.keys)
            assertTrue(renewed!!.removePrefix("Bearer ") in server.tokens.keys)
            assertNotEquals(rejected, renewed)

            val headers = call(401, 401, 401, 200)
            // Three rejected attempts each carried a bearer token; the fourth request went out
            // with none.
            assertTrue(headers.take(3).all { it!!.startsWith("Bearer ") })
            assertNull(headers[3])
        }
    }

    @Test
    fun checkTracksRequestAndResponse() {
        fetch()
        // The backend appends one TrackingData per reply in request order, so the check's position
        // in the request log finds its data.
        val check = server.trackingData[server.requests.indexOf(TokenApi.ENDPOINT_CHECK)].events
        // Exactly a request event and a response event; their contents hold the configs and ttl
        // keys.
        assertEquals(2, check.size)
        val request = check[TokenApiAnalyticsContract.EVENT_REQUEST]
        assertTrue(request!!.getString(TokenApiAnalyticsContract.ARG_CONTENT)!!.contains("\"configs\""))
        val response = check[TokenApiAnalyticsContract.EVENT_RESPONSE]
        assertTrue(response!!.getString(TokenApiAnalyticsContract.ARG_CONTENT)!!.contains("\"ttl\""))
    }

    @Test
    fun rejectedTokenIsRenewedAndChecksStopAfterThreeAttempts() {
        fetch()
        // Clearing the server's tokens revokes the stored one: the first fetch made one check, the
        // second a rejected check plus one with a new token, so three in all.
        server.tokens.clear()
        assertEquals(WIREGUARD, fetch()["vpn"]?.content)
        assertEquals(2, count(TokenApi.ENDPOINT_TOKEN))
        assertEquals(3, count(TokenApi.ENDPOINT_CHECK))

        server.tokens.clear()
        // A negative lifetime makes every new token expired at once, so each check fails; the
        // checks rise from 3 to 6 and fetch still returns a list.
        server.tokenLifetimeSeconds = -1
        fetch()
        assertEquals(6, count(TokenApi.ENDPOINT_CHECK))
    }

    /**
     * A request interval plus a vpn section whose meta id is "name-id" and whose value names the
     * protocol as name.
     */
    private fun debugConfig(name: String) =
        """{"request_interval":60,"sections":{"vpn":{"meta":{"id":"$name-id"},"value":{"protocol":"$name"}}}}"""

    private companion object {
        const val WIREGUARD = """{"protocol":"wireguard"}"""
        const val OPENVPN = """{"protocol":"openvpn"}"""
    }
}
