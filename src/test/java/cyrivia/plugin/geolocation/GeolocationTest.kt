/*
 * Drives Geolocation through a Host and checks the PluginResults it sends back. Each test grants
 * permissions, switches providers, sets or simulates locations and calls actions. Results go into
 * a shared list by default, or into a separate list when one call's callback must be watched
 * apart. Positions are checked by parsing the latitude out of each result's JSON message.
 */
package cyrivia.plugin.geolocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION as COARSE
import android.Manifest.permission.ACCESS_FINE_LOCATION as FINE
import android.location.LocationManager.GPS_PROVIDER as GPS
import android.location.LocationManager.NETWORK_PROVIDER as NETWORK
import inswave.cyrivia.view.core.PluginResult
import inswave.cyrivia.view.core.PluginResult.Status.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeolocationTest {

    private val host = Host()
    private val results = mutableListOf<PluginResult>()

    /**
     * The return value is execute's Boolean. The into parameter lets a test keep one call's
     * results apart, such as a watcher's callback.
     */
    private fun call(action: String, args: String = "{}", into: MutableList<PluginResult> = results) =
        host.call(action, args) { into.add(it) }

    /**
     * Grants add to earlier grants, so setUp(gps = false) keeps the permissions already given and
     * only switches GPS off. NETWORK is always turned on.
     */
    private fun setUp(vararg permissions: String, gps: Boolean = true) {
        host.grant(*permissions)
        host.device.setProviderEnabled(GPS, gps)
        host.device.setProviderEnabled(NETWORK, true)
    }

    /**
     * Every result passed in must carry a JSON message. An error result, whose message is plain
     * text, would make JSONObject throw.
     */
    private fun latitudes(results: List<PluginResult>) = results.map { JSONObject(it.message!!).getJSONObject("coords").getDouble("latitude") }

    @Test
    fun getPermissionAnswersWhetherGpsIsOn() {
        setUp(COARSE, FINE)
        call("getPermission")
        // No new grants here: COARSE and FINE are still granted, and only GPS changes.
        setUp(gps = false)
        call("getPermission")
        assertEquals(listOf(OK to null, ERROR to "GPS is unavailable."), results.map { it.status to it.message })
    }

    @Test
    fun getPermissionAsksTheActivityAndFailsOnAnyDenial() {
        setUp(FINE)
        call("getPermission")
        // Holding FINE alone still makes the plug-in request both permissions, COARSE first.
        assertEquals(listOf(COARSE, FINE), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        host.answer(false)
        // The same last request is answered twice. A denial gives ILLEGAL_ACCESS_EXCEPTION, and a
        // later allow grants both permissions and gives OK.
        host.answer(true)
        assertEquals(listOf(ILLEGAL_ACCESS_EXCEPTION, OK), results.map { it.status })
    }

    @Test
    fun getCurrentPositionSendsTheNetworkLocationElseGps() {
        setUp(COARSE, FINE)
        call("getCurrentPosition")
        // With no last known location from either provider the call fails. The failure is removed
        // so latitudes sees only successes.
        assertEquals(ERROR to "Location is unavailable.", results.removeAt(0).let { it.status to it.message })
        host.last(GPS, 3.0, 2.0)
        call("getCurrentPosition")
        host.last(NETWORK, 5.0, 4.0)
        // With GPS at 3.0 and NETWORK at 5.0 both known, the result is 5.0, so NETWORK is
        // preferred.
        call("getCurrentPosition")
        assertEquals(listOf(3.0, 5.0), latitudes(results))
        val sent = JSONObject(results[0].message!!)
        assertEquals(2.0, sent.getJSONObject("coords").getDouble("longitude"), 0.0)
        assertTrue(sent.has("timestamp"))
        // Fields a fix cannot fill are sent as JSON null rather than left out.
        assertEquals(JSONObject.NULL, sent.getJSONObject("coords").get("altitudeAccuracy"))
        assertEquals(JSONObject.NULL, sent.getJSONObject("coords").get("heading"))
    }

    @Test
    fun getCurrentPositionNeedsBothPermissions() {
        setUp(FINE)
        call("getCurrentPosition")
        // The message is the status name, because CallbackContext.error sends CallbackStatus.name.
        assertEquals(listOf(ERROR to "NO_PERMISSION"), results.map { it.status to it.message })
    }

    @Test
    fun watchPositionSendsEachFixAndKeepsTheCallback() {
        // COARSE alone is enough for a watch without high accuracy, unlike getCurrentPosition.
        setUp(COARSE)
        call("watchPosition", """{"watcherID":"w"}""")
        host.fix(NETWORK, 5.0, 1.0)
        host.fix(NETWORK, 6.0, 1.0)
        // Each fix gives its own OK result with keepCallback set, so the page's callback stays
        // open for the next one.
        assertEquals(listOf(OK to true, OK to true), results.map { it.status to it.keepCallback })
        assertEquals(listOf(5.0, 6.0), latitudes(results))
    }

    @Test
    fun watchPositionWatchesGpsForHighAccuracyAndNeedsAPermission() {
        setUp(FINE)
        call("watchPosition", """{"watcherID":"w","enableHighAccuracy":true}""")
        // With high accuracy the NETWORK fix is not sent, and only the GPS fix at 7.0 arrives.
        host.fix(NETWORK, 5.0, 1.0)
        host.fix(GPS, 7.0, 1.0)
        assertEquals(listOf(7.0), latitudes(results))
        // Revoking FINE leaves no location permission at all, so the next watch fails even without
        // high accuracy.
        shadowOf(host.activity.application).denyPermissions(FINE)
        val denied = mutableListOf<PluginResult>()
        call("watchPosition", """{"watcherID":"x"}""", denied)
        assertEquals(listOf(ERROR to "NO_PERMISSION"), denied.map { it.status to it.message })
    }

    @Test
    fun clearWatchClosesTheWatcherAndLaterFixesReachNobody() {
        setUp(COARSE, FINE)
        val watcher = mutableListOf<PluginResult>()
        call("watchPosition", """{"watcherID":"w"}""", watcher)
        call("clearWatch", """{"watcherID":"w"}""")
        // Clearing an id that is already cleared still answers OK.
        call("clearWatch", """{"watcherID":"w"}""")
        host.fix(NETWORK, 5.0, 1.0)
        // The watcher's callback gets exactly one result: a NO_RESULT with keepCallback false,
        // which closes it. The later fix adds nothing.
        assertEquals(listOf(NO_RESULT to false), watcher.map { it.status to it.keepCallback })
        assertEquals(listOf(OK, OK), results.map { it.status })
    }

    @Test
    fun anUnknownActionIsNotHandled() {
        // No result is sent either, since results stays empty.
        assertFalse(call("unknown"))
    }
}
