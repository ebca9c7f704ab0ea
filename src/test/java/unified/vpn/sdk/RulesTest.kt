/*
 * Checks single rules on their own: where SectionStoreUseCase puts content, when a token counts as
 * expired, what SectionListMaker rejects, and that one failed section download leaves the others
 * and its own old version alone.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules that the jobs rest on, and SectionStoreUseCase's job.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sectionStoreSavesFileOrReturnsText() = runBlocking {
        val store = SectionStoreUseCase(folder.root)
        // With true the content goes to a file named section_version under the root and its
        // absolute path comes back; with false the text itself is returned and no file is made.
        val path = store.store("vpn", "7", true, "file text".byteInputStream())
        assertEquals(File(folder.root, "vpn_7").absolutePath, path)
        assertEquals("file text", File(path).readText())
        assertEquals("plain text", store.store("vpn", "8", false, "plain text".byteInputStream()))
        assertFalse(File(folder.root, "vpn_8").exists())
    }

    @Test
    fun tokenCountsAsExpiredFiveMinutesEarly() {
        val now = System.currentTimeMillis() / 1000
        assertTrue(ConfigTokenResponse(now, now + 4 * 60, "token").isExpired())
        assertFalse(ConfigTokenResponse(now, now + 6 * 60, "token").isExpired())
    }

    @Test
    fun sectionListMakerRejectsSectionWithoutIdAndNonJson() {
        val maker = SectionListMaker(Gson())
        val noId = """{"request_interval":60,"sections":{"vpn":{"meta":{},"value":{}}}}"""
        assertNull(maker.getFromConfig(noId))
        assertNull(maker.getFromConfig("not json"))
    }

    @Test
    fun failedSectionKeepsItsVersionAndOthersLoad() = runBlocking {
        val server = ConfigServerBackend().apply { setSection("vpn", "{}", listOf("1")) }
        val preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("rules", Context.MODE_PRIVATE)
        val repository = ConfigStorageRepository(PreferencesKeyValueStorage(preferences), "c", Gson())
        repository.updateSectionVersion("ads", "old")
        // ads comes first and asks for a version the server can't serve, so its download fails
        // with 404 before vpn asks for its real version.
        SectionsFetcherUseCase(SectionVersionLoaderUseCase(TokenApi(server, Gson())), repository)
            .loadSections(Bundle(), linkedMapOf("ads" to "missing", "vpn" to server.version("{}")))
        // The failed section keeps its old stored version rather than taking "missing", and vpn is
        // still stored after it.
        assertEquals("old", repository.getSectionVersion("ads"))
        assertEquals("{}", repository.getSectionData("vpn"))
    }
}
