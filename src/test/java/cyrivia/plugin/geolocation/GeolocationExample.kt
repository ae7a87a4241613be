/*
 * Reads a script file line by line and turns each line into a device change, a user answer or a
 * plug-in call on one shared Host. Every plug-in call gets a running number, and each result
 * printed later carries that number.
 */
package cyrivia.plugin.geolocation

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Runs a script of device settings, user answers and calls from the web page through Geolocation, as the
 * host would, and prints each result:
 * mvn -q test -Dtest=GeolocationExample -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner::class)
class GeolocationExample {

    /**
     * One Host serves the whole script, so grants, provider states and open watchers carry over
     * from line to line.
     */
    private val host = Host()
    private var calls = 0

    @Test
    fun run() {
        // The script path comes only from the "script" system property, so the run needs -Dscript.
        File(System.getProperty("script")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "" -> {}
                "grant" -> host.grant(*words.drop(1).map { "android.permission.$it" }.toTypedArray())
                "provider" -> host.device.setProviderEnabled(words[1], words[2] == "on")
                "last" -> host.last(words[1], words[2].toDouble(), words[3].toDouble())
                "fix" -> host.fix(words[1], words[2].toDouble(), words[3].toDouble())
                "answer" -> host.answer(words[1] == "allow")
                else -> {
                    // The number is taken before the call, and the lambda keeps it. A result that
                    // comes later, say from a "fix" line after watch call #2, still prints as "#2
                    // OK … keepCallback=true".
                    val call = ++calls
                    // The arguments are the JSON text after the first space, or "{}" when the line
                    // holds only the action name.
                    val args = line.trim().substringAfter(' ', "{}")
                    // A false return means execute did not handle the action, and no result is
                    // printed for it.
                    if (!host.call(words[0], args) { println("#$call ${it.status} ${it.message} keepCallback=${it.keepCallback}") })
                        println("#$call ${words[0]}: execute returned false")
                }
            }
        }
    }
}
