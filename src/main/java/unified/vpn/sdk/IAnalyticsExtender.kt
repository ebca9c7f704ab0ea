package unified.vpn.sdk

import android.os.Bundle

/**
 * Adds a request's own details to its tracking data; response is null when the request failed.
 */
fun interface IAnalyticsExtender<T> {
    fun extend(trackingData: TrackingData, response: T?)
}

/**
 * Collects a request's merged extras and its event bundles keyed by event name.
 */
class TrackingData {
    val extras = Bundle()
    var events: Map<String, Bundle> = emptyMap()
        private set

    fun addExtras(bundle: Bundle) {
        extras.putAll(bundle)
    }

    /**
     * Replaces any events set before; it does not merge them.
     */
    fun setEvents(events: Map<String, Bundle>) {
        this.events = events
    }
}
