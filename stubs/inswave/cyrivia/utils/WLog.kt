// Stand-in for the host app framework's logger.
package inswave.cyrivia.utils

import android.util.Log

object WLog {

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
