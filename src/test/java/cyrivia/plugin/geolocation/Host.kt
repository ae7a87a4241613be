/*
 * Loads Geolocation into a Robolectric Activity and acts as the host around it: forwarding calls,
 * user answers, provider states and location fixes. Every entry point that can make the plug-in
 * reply ends with settle. This ensures coroutine work and main-looper deliveries have finished,
 * and results are already in the caller's hands, when it returns.
 */
package cyrivia.plugin.geolocation

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.PluginResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part, for the tests and the example: loads Geolocation into an Activity as the host app
 * framework does, calls its actions and hands it the user's answers. Robolectric stands in for the device.
 */
class Host {

    /**
     * setup() takes the Activity through create, start and resume, so permission requests can be
     * made on it.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * activity must be set before any call, since the plug-in reaches it through the lateinit
     * activity.
     */
    val plugin = Geolocation().also { it.activity = activity }
    /**
     * The LocationManager's shadow lets tests switch providers, set last known locations and
     * deliver fixes.
     */
    val device = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Because settle runs after execute, the results are already collected when call returns.
     */
    fun call(action: String, args: String, send: (PluginResult) -> Unit): Boolean =
        plugin.execute(action, args, CallbackContext(send)).also { settle() }

    // The plug-in's background work, then the main looper, which delivers fixes to listeners.
    fun settle() {
        // Only the children that exist at this moment are joined.
        runBlocking { plugin.getCyriViaScope().coroutineContext[Job]!!.children.toList().joinAll() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Grants go to the application's shadow and add to earlier ones, and later permission checks
     * see them.
     */
    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    // The user's answer to the plug-in's last permission request.
    fun answer(allow: Boolean) {
        // A permission request must already have been made, since the answer goes to the most
        // recent one.
        val requested = shadowOf(activity).lastRequestedPermission
        // Permissions are granted before the plug-in hears the answer, so its own checks after an
        // allow see them. A denial grants nothing, and every permission in the request gets the
        // same answer.
        if (allow) grant(*requested.requestedPermissions)
        plugin.onRequestPermissionResult(requested.requestCode, requested.requestedPermissions.associateWith { allow })
        settle()
    }

    /**
     * This only sets what the provider reports as last known; listeners are not told.
     */
    fun last(provider: String, latitude: Double, longitude: Double) =
        device.setLastKnownLocation(provider, location(provider, latitude, longitude))

    // A new fix, a second after the last, as providers deliver no more than one each 10 ms.
    fun fix(provider: String, latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The fix is stamped with the clock just advanced, so each fix is newer than the one
        // before.
        device.simulateLocation(location(provider, latitude, longitude).also { it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        settle()
    }

    /**
     * Only the provider, latitude and longitude are set; all other Location fields keep their
     * defaults.
     */
    private fun location(provider: String, latitude: Double, longitude: Double) =
        Location(provider).also { it.latitude = latitude; it.longitude = longitude }
}
