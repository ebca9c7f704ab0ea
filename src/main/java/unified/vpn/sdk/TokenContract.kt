/*
 * Holds one shared constant: five minutes expressed in milliseconds, which is 300000.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit

object TokenContract {
    val TOKEN_WINDOW = TimeUnit.MINUTES.toMillis(5)
}
