/*
 * Shows the caller's whole flow: build a Config over an in-process ConfigServerBackend with
 * SharedPreferences storage, fetch the sections once and print them, then start observing. It then
 * changes the vpn section on the server, calls update and waits until the callback sees the new
 * protocol before stopping.
 */
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: the library's caller, with the stubs/ stand-in as its config server.
 * Run it with `mvn -q test -Dtest=ConfigExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigExample {

    /**
     * runBlocking lets the example call the suspending fetch directly.
     */
    @Test
    fun run() = runBlocking {
        val server = ConfigServerBackend()
        server.setSection("vpn", """{"protocol":"wireguard"}""", listOf("vpn-1"))
        server.setSection("ads", """{"enabled":false}""", listOf("ads-1"))
        val preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("example", Context.MODE_PRIVATE)
        val config = CarrierConfigFactory.create(
            mapOf("backend" to server),
            Gson(),
            object : AccessTokenProvider {
                override fun provide() = "user-access-token"
            },
            PreferencesKeyValueStorage(preferences),
            "example-carrier",
            "1.0",
            "1.0"
        )
        val sections = listOf(SectionDescriptor("vpn"), SectionDescriptor("ads"))

        // Safe calls mean a null list prints nothing instead of throwing.
        config.fetch(emptyMap(), sections)?.getAllSections()?.values?.forEach {
            println("fetched ${it.sectionName}: ${it.content} ids=${it.meta.ids}")
        }

        val received = LinkedBlockingQueue<SectionList>()
        val callback = object : Callback<SectionList> {
            override fun success(response: SectionList) {
                println("callback: " + response.getAllSections().values.map { it.content })
                received.put(response)
            }

            override fun failure(exception: VpnException) {
                println("callback failed: $exception")
            }
        }
        // Waits, at most 10 s a list, for a list whose vpn section names the protocol.
        fun awaitVpn(protocol: String) {
            // A null poll also ends the loop, so after 10 s with no list the example carries on
            // instead of failing.
            do {
                val list = received.poll(10, TimeUnit.SECONDS)
            } while (list != null && list.getSection(sections[0])?.content?.contains(protocol) != true)
        }
        config.start(emptyMap(), sections, callback)
        awaitVpn("wireguard")
        server.setSection("vpn", """{"protocol":"openvpn"}""", listOf("vpn-2"))
        // Update comes after the server change, so the new vpn version is what the config finds
        // next.
        config.update(mapOf("country" to "de"))
        awaitVpn("openvpn")
        // Detaches the callback so nothing more is delivered after the example ends.
        config.stop(callback)
    }
}
