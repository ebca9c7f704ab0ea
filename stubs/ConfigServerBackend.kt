/*
 * Stand-in for the SDK's CarrierBackend and the config server behind it, in one in-process class.
 * The real backend and server are not part of this code: this one issues tokens, answers
 * /config/check from the sections its caller sets, and serves their content from /config/get.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServerBackend(private val gson: Gson = Gson()) : CarrierBackend {

    var tokenLifetimeSeconds = 3600L
    var ttl = 900L

    /** Issued tokens and their expire time in seconds; clearing it revokes them. */
    val tokens = ConcurrentHashMap<String, Long>()

    /** The endpoint of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** What each reply's analyticsExtender recorded, in order. */
    val trackingData = CopyOnWriteArrayList<TrackingData>()

    private val sections = ConcurrentHashMap<String, Pair<String, List<String>>>()

    /** Sets a section's JSON content and ids; a changed content is a new version. */
    fun setSection(name: String, content: String, ids: List<String>) {
        sections[name] = content to ids
    }

    fun version(content: String): String = MessageDigest.getInstance("SHA-1")
        .digest(content.toByteArray())
        .joinToString("") { "%02x".format(it) }

    override fun <T> postRequest(
        endpoint: String,
        body: String,
        headers: Map<String, String>,
        clazz: Class<T>,
        analyticsBundle: Bundle,
        analyticsExtender: IAnalyticsExtender<T>,
        encrypted: Boolean,
        callback: Callback<T>
    ) {
        requests += endpoint
        val reply = runCatching {
            when (endpoint) {
                TokenApi.ENDPOINT_TOKEN -> issueToken(gson.fromJson(body, JsonObject::class.java))
                TokenApi.ENDPOINT_CHECK -> check(headers[TokenApi.AUTH_HEADER])
                else -> throw PartnerApiException(404, "no endpoint $endpoint")
            }
        }
        reply(reply.map { gson.fromJson(it, clazz) }, analyticsExtender, callback)
    }

    override fun getRequest(
        endpoint: String,
        headers: Map<String, String>,
        analyticsBundle: Bundle,
        analyticsExtender: IAnalyticsExtender<CallbackData>,
        callback: Callback<CallbackData>
    ) {
        requests += endpoint
        val version = endpoint.removePrefix(TokenApi.ENDPOINT_GET)
        val content = sections.values.map { it.first }.firstOrNull { version(it) == version }
        val reply = if (content != null) {
            Result.success(CallbackData(content))
        } else {
            Result.failure(PartnerApiException(404, "no version $version"))
        }
        reply(reply, analyticsExtender, callback)
    }

    private fun issueToken(request: JsonObject): String {
        if (request.get(TokenApi.ARG_AUTH_TOKEN).asString.isEmpty()) {
            throw PartnerApiException(401, "no access token")
        }
        val now = System.currentTimeMillis() / 1000
        val token = UUID.randomUUID().toString()
        tokens[token] = now + tokenLifetimeSeconds
        return gson.toJson(
            mapOf("token" to token, "create_time" to now, "expire_time" to now + tokenLifetimeSeconds)
        )
    }

    private fun check(authorization: String?): String {
        val expireTime = tokens[authorization.orEmpty().removePrefix("Bearer ")]
        if (expireTime == null || expireTime < System.currentTimeMillis() / 1000) {
            throw PartnerApiException(401, "unauthorized")
        }
        val configs = sections.mapValues { (_, section) ->
            mapOf("version" to version(section.first), "ids" to section.second)
        }
        return gson.toJson(mapOf("configs" to configs, "ttl" to ttl))
    }

    private fun <T> reply(reply: Result<T>, extender: IAnalyticsExtender<T>, callback: Callback<T>) {
        reply.fold(
            { callback.success(it) },
            { callback.failure(it as? VpnException ?: VpnException(it.message, it)) }
        )
        val data = TrackingData()
        extender.extend(data, reply.getOrNull())
        trackingData += data
    }
}
