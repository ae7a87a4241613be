// Stand-in for the host app framework's permission helper.
package inswave.cyrivia.view.core

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import inswave.cyrivia.base.plugin.CyriViaPlugin

object PermissionHelper {

    fun hasPermission(plugin: CyriViaPlugin, permission: String): Boolean =
        ContextCompat.checkSelfPermission(plugin.getPluginActivity(), permission) == PackageManager.PERMISSION_GRANTED
}
