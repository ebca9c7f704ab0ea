/*
 * Wraps android.util.Log so every message carries one tag fixed at creation; the constructor is
 * private, so instances come only from create.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warning(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    fun error(throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    companion object {
        fun create(tag: String): Logger = Logger(tag)
    }
}
