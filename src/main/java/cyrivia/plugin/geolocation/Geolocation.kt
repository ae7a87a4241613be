/*
 * Connects web-side geolocation calls to Android's LocationManager. execute routes four actions,
 * and Gson parses the JSON arguments into GeolocationWatcher for watchPosition and clearWatch. A
 * one-shot request reads the last known location on a background coroutine. A watch registers one
 * LocationListener per watcher ID in watchMap and keeps streaming fixes until clearWatch removes
 * it. Every position is turned into a JSON object with coords and a timestamp, and permission
 * answers go to the callback that the latest execute call stored in context.
 */
package cyrivia.plugin.geolocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.gson.Gson
import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.utils.WLog
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.PermissionHelper
import inswave.cyrivia.view.core.PluginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class Geolocation : CyriViaPlugin() {

    companion object {
        const val TAG = "GeolocationPlugin"
    }

    /**
     * Each execute call overwrites this. onRequestPermissionResult answers whichever callback was
     * stored last, so a later call takes over the pending permission answer.
     */
    var context: CallbackContext? = null
    /**
     * hasPermission returns true only when both of these are granted.
     */
    var permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Gson fills this from the raw JSON arguments by field name. clearWatch reads only watcherID.
     */
    private data class GeolocationWatcher(
        val watcherID: String,
        val maximumAge: Int?,
        val timeout: Long?,
        val enableHighAccuracy: Boolean?
    )

    // watcher ID -> callback and listener registered for that watcher
    private var watchMap = hashMapOf<String, Pair<CallbackContext?, LocationListener>>()

    /**
     * This is resolved on first use from the plugin activity and is shared by every action.
     */
    private val locationManager: LocationManager by lazy {
        getPluginActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @Throws(JSONException::class)
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // The callback is stored before dispatch so that the asynchronous permission flow can
        // reply to it later.
        context = callbackContext
        return when(action) {
            "getPermission" -> {
                // With permission, the reply is OK only if the GPS provider is enabled. Without
                // permission, the system is asked with request code 0 and
                // onRequestPermissionResult sends the reply.
                if(hasPermission()) {
                    if(isGPSOn()) PluginResult(PluginResult.Status.OK)
                        .also { this.context?.sendPluginResult(it) }
                    else {
                        PluginResult(PluginResult.Status.ERROR, "GPS is unavailable.")
                            .also { this.context?.sendPluginResult(it) }
                    }
                } else requestPermissions(this, 0, permissions)
                // Each known action returns true. An unknown action returns false and sends
                // nothing.
                true
            }
            "getCurrentPosition" -> {
                getCurrentPosition(callbackContext)
                true
            }
            "watchPosition" -> {
                val watcherData = Gson().fromJson(rawArgs, GeolocationWatcher::class.java)
                startWatchPosition(watcherData, callbackContext)
                true
            }
            "clearWatch" -> {
                val watcherData = Gson().fromJson(rawArgs, GeolocationWatcher::class.java)
                clearWatchPosition(watcherData, callbackContext)
                true
            }

            else -> false
        }
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentPosition(callbackContext: CallbackContext?){

        val hasFineLocation = ActivityCompat.checkSelfPermission(getPluginActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ActivityCompat.checkSelfPermission(getPluginActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Both permissions are required here, but startWatchPosition accepts either one.
        val hasLocationPermission = hasFineLocation && hasCoarseLocation

        if(hasLocationPermission){
            // Dispatchers.Default keeps the provider queries off the calling thread, so the reply
            // arrives from a background thread.
            getCyriViaScope().launch(Dispatchers.Default) {

                var location: Location? = null

                // prefer the network provider, fall back to GPS when it has no last location
                if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                    // If the network provider has a fix, success is sent here and the GPS branch
                    // below is skipped because location is no longer null.
                    if(location != null) callbackContext?.success(convertToWebElement(location))
                }
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && location == null){
                    val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                    if(gpsLocation != null) callbackContext?.success(convertToWebElement(gpsLocation))
                    // Keeping the GPS result lets the final check see whether any provider
                    // returned a location.
                    location = gpsLocation
                }
                // No enabled provider had a last location: answer so that the call completes.
                if(location == null) callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.ERROR, "Location is unavailable."))
            }
        } else {
            callbackContext?.error(CallbackStatus.NO_PERMISSION)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startWatchPosition(watcherData: GeolocationWatcher, callbackContext: CallbackContext?){
        val enableHighAccuracy = watcherData.enableHighAccuracy ?: false
        val timeout = watcherData.timeout ?: 1000L

        // Each fix is sent with keepCallback true, so the same web callback keeps receiving
        // updates.
        val listener = LocationListener { location ->
            WLog.d(TAG,"Location Listener. ${location.provider}, lat = ${location.latitude}, long = ${location.longitude}")

            val watchResult = PluginResult(PluginResult.Status.OK, convertToWebElement(location)).also {
                it.setKeepCallback(true)
            }
            callbackContext?.sendPluginResult(watchResult)
        }

        // The pair is stored before the permission check. Reusing an existing watcher ID replaces
        // its stored pair.
        watchMap[watcherData.watcherID] = Pair(callbackContext, listener)

        val hasFineLocation = ActivityCompat.checkSelfPermission(getPluginActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ActivityCompat.checkSelfPermission(getPluginActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Updates are refused only when neither permission is granted; either one is enough.
        if(!hasFineLocation && !hasCoarseLocation) callbackContext?.error(CallbackStatus.NO_PERMISSION)
        else if(enableHighAccuracy){
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10L, 1.0f, listener)
        } else {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10L, 1.0f, listener)
        }
    }

    private fun clearWatchPosition(watcherData: GeolocationWatcher, callbackContext: CallbackContext?){
        // A missing ID gives null for both values, and the safe calls below skip them.
        val removeCallbackContext = watchMap[watcherData.watcherID]?.first
        val removeListener = watchMap[watcherData.watcherID]?.second

        // NO_RESULT with keepCallback false tells the watcher's own callback that no more results
        // will follow.
        PluginResult(PluginResult.Status.NO_RESULT).also { it.setKeepCallback(false) }
            .also { removeCallbackContext?.sendPluginResult(it) }


        // An unknown or already cleared watcher ID has no listener to remove; the caller still gets OK.
        removeListener?.let { locationManager.removeUpdates(it) }
        watchMap.remove(watcherData.watcherID)
        // This success goes to the clearWatch caller, which is a different callback from the
        // watcher's.
        callbackContext?.success()
    }

    /**
     * Builds an object shaped like the web Geolocation position: coords holds the Location
     * readings, and a timestamp sits beside it.
     */
    private fun convertToWebElement(location: Location): JSONObject {
        val positionJson = JSONObject()
        val coordsJson = JSONObject()

        with(coordsJson){
            put("accuracy", location.accuracy)
            put("altitude", location.altitude)
            // These fields follow the web Geolocation coords shape. altitudeAccuracy and heading
            // are always null, sent as JSON null: put(name, null) would leave the name out.
            put("altitudeAccuracy", JSONObject.NULL)
            put("heading", JSONObject.NULL)
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("speed", location.speed)
        }

        with(positionJson){
            put("coords", coordsJson)
            // The timestamp is the time of conversion, not the time stored in the Location.
            put("timestamp", System.currentTimeMillis())
        }

        return positionJson
    }

    @Throws(JSONException::class)
    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        // With no stored callback, the permission result is dropped.
        if(this.context != null){
            var result: PluginResult

            // The first denied entry sends ILLEGAL_ACCESS_EXCEPTION and returns. If every entry is
            // granted, or the map is empty, OK is sent.
            for (granted in permissions.values) {
                if(!granted) {
                    WLog.d(TAG, "Permission Denied!")
                    result = PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION)
                    this.context!!.sendPluginResult(result)
                    return
                }
            }

            result = PluginResult(PluginResult.Status.OK)
            this.context!!.sendPluginResult(result)
        }
    }

    /**
     * Checks each permission in order and returns false at the first one that is missing.
     */
    override fun hasPermission(): Boolean {
        permissions.forEach { p ->
            if(!PermissionHelper.hasPermission(this, p)) return false
        }
        return true
    }

    /**
     * Reports only whether the GPS provider is enabled; the network provider is not checked.
     */
    private fun isGPSOn(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
