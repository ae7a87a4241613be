// Stand-in for the host app framework's plug-in base class, which no registry serves.
package inswave.cyrivia.base.plugin

import android.app.Activity
import androidx.core.app.ActivityCompat
import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class CyriViaPlugin {

    // handed in by the host when it loads the plug-in
    lateinit var activity: Activity

    // owned by the host, which waits for its children
    private val scope = CoroutineScope(SupervisorJob())

    fun getPluginActivity(): Activity = activity

    fun getCyriViaScope(): CoroutineScope = scope

    // The user's answer comes back from the host through onRequestPermissionResult.
    fun requestPermissions(plugin: CyriViaPlugin, requestCode: Int, permissions: Array<String>) {
        ActivityCompat.requestPermissions(plugin.getPluginActivity(), permissions, requestCode)
    }

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    abstract fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>)

    abstract fun hasPermission(): Boolean
}
