// Stand-in for the host app framework's result of a plug-in call.
package inswave.cyrivia.view.core

import org.json.JSONObject

class PluginResult(val status: Status, val message: String? = null) {

    constructor(status: Status, message: JSONObject) : this(status, message.toString())

    var keepCallback = false
        private set

    fun setKeepCallback(keepCallback: Boolean) {
        this.keepCallback = keepCallback
    }

    enum class Status { OK, ERROR, NO_RESULT, ILLEGAL_ACCESS_EXCEPTION }
}
