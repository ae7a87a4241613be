// Stand-in for the host app framework's callback to the web page: every result goes to the host's send.
package inswave.cyrivia.view.core

import org.json.JSONObject

class CallbackContext(private val send: (PluginResult) -> Unit) {

    fun sendPluginResult(result: PluginResult) = send(result)

    fun success(message: JSONObject) = send(PluginResult(PluginResult.Status.OK, message))

    fun success() = send(PluginResult(PluginResult.Status.OK))

    fun error(status: CallbackStatus) = send(PluginResult(PluginResult.Status.ERROR, status.name))
}
